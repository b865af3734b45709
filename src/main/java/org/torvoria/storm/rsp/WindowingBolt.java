/*
 * Bolt that stores incoming RDF events in a WindowHandler built over the RollingBuffer given at
 * construction. Each event is buffered under its tuple's timestamp and then acked, and the bolt
 * emits nothing, since it declares no output fields.
 */
package org.torvoria.storm.rsp;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.RollingBuffer;
import org.torvoria.fwk.stream.WindowHandler;
import org.torvoria.fwk.util.Args;

public class WindowingBolt extends BaseRichBolt {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LogManager.getLogger();
	
	/**
	 * Serialized together with the bolt and wrapped in a new WindowHandler in prepare on each
	 * worker.
	 */
	private final RollingBuffer<Event<?>> backend;
	
	private transient String boltId;
	private transient OutputCollector collector;
	private transient WindowHandler buffer;
	
	
	public WindowingBolt(final RollingBuffer<Event<?>> buffer) {
		this.backend = Args.notNull(buffer, "buffer");
	}
	
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		
	}


	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.boltId = context.getThisComponentId();
		this.collector = collector;
		this.buffer = new WindowHandler(backend);
		buffer.init(null);
		log.info("[{}] Bolt initialized", boltId);
	}

	
	@Override
	public void cleanup() {
		buffer.shutdown();
	}


	@Override
	public void execute(Tuple input) {
		final long ts = input.getLongByField("timestamp");
		// The event is cast to RdfEvent, so a tuple holding any other Event type fails here with a
		// ClassCastException, before it is buffered or acked.
		final RdfEvent evt = (RdfEvent)input.getValueByField("eventData");
				
		// The tuple's timestamp, not the time of arrival, is passed with the event to the window
		// handler.
		buffer.process(evt, ts);
		
		collector.ack(input);
	}

}
