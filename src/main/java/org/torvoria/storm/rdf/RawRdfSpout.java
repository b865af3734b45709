/*
 * Storm spout that reads events from files with a FileEventParser and emits each one as a tuple
 * with the same four fields as the Kafka scheme. open reads the folder, file pattern and event
 * rate from configuration keys prefixed with the component id, then builds and initialises the
 * parser. Each nextTuple call pulls at most one event, and close shuts the parser down.
 */
package org.torvoria.storm.rdf;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.FileEventParser;
import org.torvoria.fwk.time.Time;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

/**
 * Implementation of a {@link IRichSpout} class with a  single output stream. 
 */
@SuppressWarnings("rawtypes")
public class RawRdfSpout extends BaseRichSpout {

	public static final String INPUT_FOLDER_PARAM = "inputFolder";
	public static final String INPUT_PATTERN_PARAM = "inputPattern";
	public static final String EVENT_RATE_PARAM = "eventRate";

	private static final long serialVersionUID = 1L;
	private final static Logger log = LogManager.getLogger();

	/**
	 * Serialized with the spout. It is given to the parser and emitted as every tuple's streamId
	 * field; the event's own stream id is never read.
	 */
	protected final WavesId streamId;

	// Runtime variables
	private transient String spoutId;
	private transient FileEventParser eventParser;

	private transient SpoutOutputCollector collector;

	/**
	 * Constructor.
	 */
	public RawRdfSpout(WavesId streamId) {
		this.streamId = Args.notNull(streamId, "streamId");
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("streamId", "eventId", "timestamp", "eventData"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void open(
			Map conf, TopologyContext context, SpoutOutputCollector collector) {

		// Must be set before any getParameter call, because every key is prefixed with this id.
		spoutId = context.getThisComponentId();

		File path = new File(getParameter(conf, INPUT_FOLDER_PARAM));
		String pattern = getParameter(conf, INPUT_PATTERN_PARAM);
		// The duration text is converted by Time.parseDuration and passed on as the parser's event
		// rate.
		int eventRate = Time.parseDuration(getParameter(conf, EVENT_RATE_PARAM));
		
		eventParser = getEventParser(path, pattern, eventRate);
		// The parser must be initialised here, before nextTuple and close use it.
		eventParser.init();
		
		this.collector = collector;
		
		log.info("[{}] Spout initialized", spoutId);
	}
	
	@Override
	public void close() {
		eventParser.shutdown();		
	}

	@Override
	public void nextTuple() {
		Event<?> evt = eventParser.nextEvent();
		// A null result means no event this call, and nothing is emitted. No message id is given
		// to emit, so Storm does not track these tuples for acking.
		if(evt != null)
			collector.emit(new Values(streamId, evt.id(), PrimitiveUtils.wrap(evt.timestamp()), evt));
	}
	
	/**
	 * Overridable factory, so a subclass can supply a different parser.
	 */
	protected FileEventParser getEventParser(File filePath, String filePattern, int eventRateSeconds) {
		return new FileEventParser(streamId, filePath, filePattern, eventRateSeconds);
	}

	private String getParameter(Map<?, ?> conf, String key) {
		return getParameter(conf, spoutId, key);
	}
	
	private String getParameter(Map<?, ?> conf, String ref, String key) {
		// With component id "in", the key "inputFolder" becomes "in.inputFolder". A null ref
		// leaves the key unprefixed.
		if(ref != null)
			key = ref + '.' + key;
		
		// The value is checked by Args.notEmpty under the full key name.
		String v = Args.notEmpty((String)conf.get(key), key);
		log.trace("Read configuration parameter \"{}\": {}", key, v);
		return v;
	}
}
