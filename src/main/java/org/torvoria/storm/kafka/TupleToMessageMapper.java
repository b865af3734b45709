/*
 * Maps an outgoing tuple to a Kafka record whose value is the eventData field and whose key is the
 * id string of the eventId field.
 */
package org.torvoria.storm.kafka;

import org.apache.storm.kafka.bolt.mapper.TupleToKafkaMapper;
import org.apache.storm.tuple.Tuple;
import org.torvoria.fwk.id.WavesId;

public class TupleToMessageMapper implements TupleToKafkaMapper<String, Object> {

	private static final long serialVersionUID = 1L;

	@Override
	public Object getMessageFromTuple(Tuple tuple) {
		return tuple.getValueByField("eventData");
	}

	@Override
	public String getKeyFromTuple(Tuple tuple) {
		return ((WavesId) tuple.getValueByField("eventId")).id();
	}
}
