/*
 * Extends FileEventParser so that, outside Text mode, each matched file is parsed by Rio into a
 * Model and turned into an event shaped by OutputFormat. That event is either a SesameEvent
 * holding the model or an RdfEvent carrying RDSZ or Turtle text. The optional RDSZ resolver is
 * initialised before the parent's init and shut down after its shutdown.
 */
package org.torvoria.sesame.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.turtle.TurtleWriter;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.FileEventParser;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.util.Args;
import org.torvoria.sesame.rdf.rdsz.RdszWriter;

/**
 * Engine plugin that creates RDF events from files in a directory.
 */
public class RdfFileEventParser extends FileEventParser
{
	/**
	 * Text leaves file handling to the parent, Validated parses and re-emits Turtle, Sesame keeps
	 * the parsed statements, and Rdsz re-encodes them through the resolver.
	 */
	public static enum OutputFormat {
		Text,
		Validated,
		Sesame,
		Rdsz
	};
	
	private final OutputFormat format;
	private final RdszContextResolver resolver;
	
	/**
	 * Without an explicit format, events are RDSZ encoded with no resolver.
	 */
	public RdfFileEventParser(WavesId streamId, File filePath, String filePattern, int eventRateSeconds)
	{
		this(streamId, filePath, filePattern, eventRateSeconds, OutputFormat.Rdsz, null);
	}
		
	public RdfFileEventParser(WavesId streamId, File filePath, String filePattern, int eventRateSeconds, OutputFormat outputFormat)
	{
		this(streamId, filePath, filePattern, eventRateSeconds, outputFormat, null);
	}
	
	public RdfFileEventParser(WavesId streamId, File filePath, String filePattern, int eventRateSeconds, RdszContextResolver resolver)
	{
		this(streamId, filePath, filePattern, eventRateSeconds, OutputFormat.Rdsz, resolver);
	}
	
	private RdfFileEventParser(WavesId streamId, File filePath, String filePattern, int eventRateSeconds, 
			OutputFormat outputFormat, RdszContextResolver resolver)
	{
		super(streamId, filePath, filePattern, eventRateSeconds);
		this.format = Args.notNull(outputFormat, "outputFormat");
		this.resolver = resolver;
	}
	
	@Override
	public void init()
	{
		if (resolver != null)
		{
			resolver.init(null);
		}
		super.init();
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
		if (resolver != null)
		{
			resolver.shutdown();
		}
	}
	
	@Override
	protected Event<?> createEvent(File f, long timestamp) throws IOException
	{
		Event<?> event = null;
		
		if (format == OutputFormat.Text)
		{
			event = super.createEvent(f, timestamp);
		}
		else
		{
			// The RDF syntax is chosen from the file name, so a file Rio does not recognise yields
			// a null event.
			RDFFormat rio = Rio.getParserFormatForFileName(f.getName());
			if (rio != null)
			{
				Model m = parseFile(f, rio);
				event = newEvent(newEventId(), timestamp, m);
			}
		}
		
		return event;
	}
	
	protected Event<?> newEvent(WavesId eventId, long timestamp, Model m) throws IOException
	{
		if (format == OutputFormat.Sesame)
		{
			return new SesameEvent(eventId, streamId, timestamp, m);
		}
	
		StringWriter buf = new StringWriter(512);
		try
		{
			// Rdsz output goes through the resolver; Validated, the only other format reaching
			// here, is written as Turtle.
			RDFWriter writer = (format == OutputFormat.Rdsz) ? new RdszWriter(buf, resolver) : new TurtleWriter(buf);
			Rio.write(m, writer);
		}
		catch (Exception e)
		{
			// Writer failures are rethrown as IOException, the checked exception createEvent
			// declares.
			throw new IOException(e);
		}
		
		String rdfData = buf.toString();
		return new RdfEvent(eventId, streamId, timestamp, (format == OutputFormat.Rdsz) ? RdfFormat.RDSZ : RdfFormat.Turtle, rdfData);
	}

	protected final Model parseFile(File f, RDFFormat fmt) throws IOException
	{
		try (FileInputStream in = new FileInputStream(f))
		{
			// try-with-resources closes the stream; parsing uses an empty base URI, and parse
			// errors become IOException.
			return Rio.parse(in, "", fmt);
		}
		catch (OpenRDFException e)
		{
			throw new IOException(e);
		}
	}
}
