/*
 * Kafka value serializer and deserializer that turn stream events into bytes and back through one
 * ProtobufSerializer; configure and close do nothing.
 */
package org.torvoria.kafka.rdf.protobuf;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.torvoria.fwk.stream.Event;
import org.torvoria.protobuf.ProtobufSerializer;

/**
 * To enable {@link Event} serialization in Kafka.
 * 
 */
public class ProtobufKafkaCodec implements Serializer<Object>, Deserializer<Object> {

    private final ProtobufSerializer serializer = new ProtobufSerializer();


    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        //NOP
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        // Only events are encoded. Any other value raises IllegalArgumentException naming its
        // class, and null raises NullPointerException from getClass().
        if (data instanceof Event)
            return this.serializer.serialize((Event<?>)data);
        else
            throw new IllegalArgumentException(data.getClass().getName());
    }

    @Override
    public Object deserialize(String topic, byte[] data) {
        return this.serializer.deserialize(data);
    }

    @Override
    public void close() {
        //NOP
    }

}
