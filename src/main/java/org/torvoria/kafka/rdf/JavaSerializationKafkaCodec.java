/*
 * Kafka serializer and deserializer in one class, turning any serializable object, such as an
 * Event, into Java serialization bytes and back; configure and close do nothing.
 */
package org.torvoria.kafka.rdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.stream.Event;

/**
 * To enable {@link Event} serialization in Kafka through Java serialization.
 */
public class JavaSerializationKafkaCodec implements Serializer<Object>, Deserializer<Object> {

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        //NOP
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);
        // Closing the object stream in the try flushes it into buf before toByteArray reads it;
        // any failure, such as a field that is not serializable, is rethrown as a
        // TechnicalException.
        try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
            out.writeObject(data);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
        return buf.toByteArray();
    }

    @Override
    public Object deserialize(String topic, byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The classes of the written object must be on the reader's classpath; a failure is
            // wrapped the same way.
            return in.readObject();
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    @Override
    public void close() {
        //NOP
    }

}
