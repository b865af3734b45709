/*
 * Turns Storm's system tick tuples, requested every two seconds, into step ticks spaced at least
 * stepMillis apart. Each tick carries this bolt's stream ID and the current TimeReference time.
 * lastStep starts at prepare time and moves forward only when a tick is sent, and cleanup sends
 * one last tick.
 */
package org.torvoria.storm.rsp;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.Config;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.tuple.Values;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.time.TimeReference;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

public class StepTickBolt extends BaseRichBolt {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LogManager.getLogger();
	
	private final WavesId streamId;
	private final long stepMillis;
	
	private transient String boltId;
	private transient OutputCollector collector;
	
	private long lastStep;
	
	
	public StepTickBolt(final WavesId streamId, final long stepMillis) {
		this.streamId = Args.notNull(streamId, "streamId");
		this.stepMillis = Args.positive(stepMillis, "stepMillis");
	}

	
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("streamId", "timestamp"));
	}
	
	
	@Override 
	public Map<String,Object> getComponentConfiguration() {
		final Config conf = new Config();
		// Ticks arrive every 2 seconds, so steps are only as precise as that. Example: with
		// stepMillis 5000 and prepare at 0, ticks at 2000 and 4000 are skipped, the tick at 6000
		// emits and sets lastStep to 6000, and the next one emits at 12000.
		conf.put(Config.TOPOLOGY_TICK_TUPLE_FREQ_SECS, PrimitiveUtils.wrap(2));
		return conf;
	}

	
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.boltId = context.getThisComponentId();
		this.collector = collector;
		this.lastStep = millis();
		log.info("[{}] Bolt initialized", boltId);
	}


	@Override
	public void cleanup() {
		sendStepTick(millis());
	}

	
	@Override
	public void execute(Tuple input) {
		if (isTickTuple(input)) {
			final long now = millis();
			// Steps are measured from the last sent tick, not from a fixed grid, so any delay
			// carries over to later steps.
			if (now >= lastStep + stepMillis) {
				sendStepTick(now);
				lastStep = now;
			}
		}
		
		// Every tuple is acked, including non-tick input, which is otherwise ignored.
		collector.ack(input);
	}
	
	
	private void sendStepTick(final long now) {
		collector.emit(new Values(streamId, PrimitiveUtils.wrap(now)));
	}
	
	private long millis() {
		return TimeReference.millis();
	}
	
	private boolean isTickTuple(final Tuple tuple) {
		// These are the component and stream names Storm gives to system tick tuples.
		return tuple.getSourceComponent().equals("__system") && tuple.getSourceStreamId().equals("__tick");
	}

}
