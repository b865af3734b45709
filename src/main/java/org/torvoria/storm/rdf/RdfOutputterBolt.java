/*
 * Terminal Storm bolt that writes every incoming event to a file through an EventLogger and
 * declares no output stream. prepare picks the RDF format: the constructor value first, then the
 * component's outputFormat setting, then Turtle. It then opens the logger on the mandatory
 * outputFile setting. execute hands each event to the logger before acking, and cleanup shuts the
 * logger down.
 */
package org.torvoria.storm.rdf;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.stream.EventLogger;

public class RdfOutputterBolt extends BaseRichBolt {

	/**
	 * Configuration property for outputter format (optional, defaults to Turtle).
	 */
	public static final String OUTPUT_FORMAT_PARAM = "outputFormat";

	/**
	 * Configuration property for outputter target file.
	 */
	public static final String OUTPUT_FILE_PARAM = "outputFile";

	private static final long serialVersionUID = 1L;
	private final static Logger log = LogManager.getLogger();

	/**
	 * Null means the format is resolved from configuration in prepare.
	 */
	private final RdfFormat format;
	/**
	 * May be null; it is passed to EventLogger unchanged.
	 */
	private final RdszContextResolver inResolver;
	// Runtime variables
	private transient String boltId;
	private transient OutputCollector collector;
	
	private transient EventLogger out;
	
	
	/**
	 * Each constructor delegates to the two-argument one, with null for whatever is not given.
	 */
	public RdfOutputterBolt() {
		this(null, null);
	}	

	public RdfOutputterBolt(RdfFormat format) {
		this(format, null);
	}	

	public RdfOutputterBolt(RdszContextResolver inResolver) {
		this(null, inResolver);
	}	

	public RdfOutputterBolt(RdfFormat format, RdszContextResolver inResolver) {
		this.format = format;
		this.inResolver = inResolver;
	}	

	
	/**
	 * Empty because the bolt emits nothing downstream.
	 */
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		boltId = context.getThisComponentId();
		this.collector = collector;

		// An unknown name such as "foo" throws TechnicalException. An absent or blank setting
		// falls back to Turtle.
		RdfFormat fmt = format;
		if(fmt == null) {
			String s = getParameter(stormConf, boltId, OUTPUT_FORMAT_PARAM, null);
			if(s != null) {
				fmt = RdfFormat.fromString(s);
				if(fmt == null)
					throw new TechnicalException("Unsupported RDF format: {0}", s);
			} else {
				fmt = RdfFormat.Turtle;
			}
		}
		
		// Mandatory, unlike the format; the key is prefixed with the component id.
		String outFile = getParameter(stormConf, boltId, OUTPUT_FILE_PARAM);
		out = new EventLogger(fmt, outFile, inResolver);
		// The logger must be initialised here, before any execute call reaches process.
		out.init(null);

		log.info("[{}] Bolt initialized", boltId);
	}

	@Override
	public void execute(Tuple input) {
		out.process(
				(Event<?>) input.getValueByField("eventData"));
		// The ack comes only after process returns, so an exception from process leaves the tuple
		// unacked.
		collector.ack(input);
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		// Assumes prepare ran, since out is set only there.
		out.shutdown();
	}
	
	/**
	 * Returns a mandatory parameter from the configuration.
	 */
	private String getParameter(Map<?, ?> conf, String ref, String key) {
		if(ref != null)
			key = ref + '.' + key;
		return Args.notEmpty((String)conf.get(key), key);
	}

	/**
	 * Returns a nullable parameter from the configuration.
	 */
	private String getParameter(Map<?, ?> conf, String ref, String key, String def) {
		if(ref != null)
			key = ref + '.' + key;
		
		// Blank or whitespace-only values become null and so fall back to def: a value of "  "
		// returns def.
		String v = StringUtils.trimToNull((String)conf.get(key));
		log.trace("Read configuration parameter \"{}\": {}", key, v);
		return (v != null) ? v : def;
	}
}
