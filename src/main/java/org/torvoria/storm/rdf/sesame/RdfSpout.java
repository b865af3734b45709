/*
 * Spout that reads RDF files and turns them into stream events through RdfFileEventParser, in the
 * Rdsz format by default or in another chosen output format. In the Rdsz format the parser is
 * given a context resolver, either passed in or, if none is given, an in-memory resolver keyed by
 * the stream ID. The resolver is initialised when the spout opens and shut down when it closes.
 */
package org.torvoria.storm.rdf.sesame;

import java.io.File;
import java.util.Map;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.FileEventParser;
import org.torvoria.fwk.util.Args;
import org.torvoria.sesame.stream.RdfFileEventParser;
import org.torvoria.storm.rdf.RawRdfSpout;
import org.torvoria.storm.rdf.rdsz.MemoryContextResolver;

public class RdfSpout extends RawRdfSpout {

	private static final long serialVersionUID = 1L;
	
	private final RdfFileEventParser.OutputFormat format;
	private final RdszContextResolver resolver;

	public RdfSpout(final WavesId streamId) {
		this(streamId, RdfFileEventParser.OutputFormat.Rdsz);
	}

	public RdfSpout(final WavesId streamId, final RdfFileEventParser.OutputFormat fmt) {
		this(streamId, fmt, null);
	}
	
	/**
	 * The resolver must be non-null here; the other constructors reach the private one with a null
	 * resolver and let it choose a default.
	 */
	public RdfSpout(final WavesId streamId, final RdszContextResolver resolver) {
		this(streamId, RdfFileEventParser.OutputFormat.Rdsz, Args.notNull(resolver, "resolver"));
	}

	private RdfSpout(final WavesId streamId, final RdfFileEventParser.OutputFormat fmt, final RdszContextResolver resolver) {
		super(streamId);
		this.format = Args.notNull(fmt, "fmt");
		// Example: new RdfSpout(id) gets a MemoryContextResolver for id, while a non-Rdsz format
		// given without a resolver leaves this field null, and every later use checks for that.
		this.resolver = (resolver == null && fmt == RdfFileEventParser.OutputFormat.Rdsz ? new MemoryContextResolver(streamId) : resolver);
	}
	
	@Override
	public void open(final Map conf, final TopologyContext context, final SpoutOutputCollector collector) {
		super.open(conf, context, collector);
		// Runs after the parent spout has opened. Only the Rdsz format has a resolver.
		if (resolver != null)
			resolver.init(null);
	}
	
	@Override
	public void close() {
		super.close();
		// The resolver is shut down only after the parent spout has closed, the reverse of the
		// order used in open.
		if (resolver != null)
			resolver.shutdown();
	}

	@Override
	protected FileEventParser getEventParser(final File filePath, final String filePattern, final int eventRateSeconds) {
		// Rdsz parsers take the resolver in place of a format; every other format gets a parser
		// with no resolver.
		return (format == RdfFileEventParser.OutputFormat.Rdsz ? 
				new RdfFileEventParser(streamId, filePath, filePattern, eventRateSeconds, resolver) :
				new RdfFileEventParser(streamId, filePath, filePattern, eventRateSeconds, format));
	}

}
