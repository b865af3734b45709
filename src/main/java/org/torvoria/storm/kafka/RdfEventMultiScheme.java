/*
 * Storm spout scheme that turns each Kafka message buffer into at most one tuple of stream id,
 * event id, boxed timestamp and the event itself. Decoding uses a Kafka Deserializer whose class
 * is passed in or taken from KafkaConfig. The instance is created lazily on first use.
 */
package org.torvoria.storm.kafka;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.spout.MultiScheme;
import org.apache.storm.tuple.Fields;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.kafka.rdf.KafkaConfig;

public class RdfEventMultiScheme implements MultiScheme {

	private static final long serialVersionUID = 1L;

	private final static Logger log = LogManager.getLogger();

	private final Class<?> deserializerClass;
	/**
	 * Transient, so it is not serialized with the scheme. Each deserializing copy builds its own
	 * instance on the first deserialize call.
	 */
	private transient Deserializer<Object> deserializer;

	public RdfEventMultiScheme() {
		this(KafkaConfig.getMessageKafkaCodecClass());		
	}

	public RdfEventMultiScheme(Class<?> deserClass) {
		deserializerClass = Args.notNull(deserClass, "deserClass");
	}

	@Override
	public Fields getOutputFields() {
		return new Fields("streamId", "eventId", "timestamp", "eventData");
	}

	@Override
	public Iterable<List<Object>> deserialize(ByteBuffer ser) {

		Collection<List<Object>> tuples = new ArrayList<>();
		try {
			// Uses the class's no-arg constructor. Any instantiation or decoding failure is
			// rethrown wrapped in a RuntimeException.
			if (deserializer == null)
				deserializer = (Deserializer<Object>) deserializerClass.newInstance();

			// Only array-backed buffers are handled. For a direct buffer the list comes back
			// empty, so that message yields no tuple.
			if (ser.hasArray()) {
				// Rewinding sets the position to zero, so remaining() equals the limit and the
				// copy starts at arrayOffset. Any position set by the caller is ignored.
				ser.rewind();

				int length = ser.remaining();
				byte[] data = new byte[length];

				System.arraycopy(ser.array(), ser.arrayOffset(), data, 0, length);

				// The topic argument is passed as null.
				Event<?> evt = (Event<?>) deserializer.deserialize(null, data);
				// Value order must match getOutputFields.
				Object[] tuple = { evt.streamId(), evt.id(), PrimitiveUtils.wrap(evt.timestamp()), evt };
				tuples.add(Arrays.asList(tuple));

			} else {
				log.warn("Ignoring event: unsupported NIO buffer config., no backing array available");
			}
			return tuples;

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
