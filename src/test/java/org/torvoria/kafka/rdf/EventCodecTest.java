/*
 * Builds one RDF event with a non-ASCII literal and sends it through both Kafka serializer and
 * deserializer pairs and through Kryo with the Storm serializer registered. Each copy is checked
 * field by field against the original. assertSame is a local helper that compares values, not
 * JUnit's identity check.
 */
package org.torvoria.kafka.rdf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.Test;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.kafka.rdf.protobuf.ProtobufKafkaCodec;
import org.torvoria.storm.rsp.EventKryoSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Events through the Kafka codecs and the Storm Kryo serializer keep ids, timestamp, format and
 * data.
 */
public class EventCodecTest {

    private final WavesId stream = ObjectIdFactory.newId(IdType.Stream);
    /**
     * The "é" literal checks that the data text keeps non-ASCII characters through each encoding.
     */
    private final RdfEvent event = new RdfEvent(ObjectIdFactory.newId(IdType.Event, stream), stream, 1234L,
            RdfFormat.NTriples, "<http://example.org/a> <http://example.org/p> \"é\" .");

    @Test
    public void kafkaCodecsKeepTheEvent() {
        assertSame(roundTrip(new ProtobufKafkaCodec(), new ProtobufKafkaCodec()));
        assertSame(roundTrip(new JavaSerializationKafkaCodec(), new JavaSerializationKafkaCodec()));
    }

    @Test
    public void kryoSerializerKeepsTheEvent() {
        Kryo kryo = new Kryo();
        kryo.register(RdfEvent.class, new EventKryoSerializer());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Output out = new Output(buf);
        kryo.writeObject(out, event);
        // Closing flushes Kryo's buffered output into buf before its bytes are read.
        out.close();
        assertSame(kryo.readObject(new Input(buf.toByteArray()), RdfEvent.class));
    }

    private RdfEvent roundTrip(Serializer<Object> s, Deserializer<Object> d) {
        // The stream id serves as the topic name on both sides.
        return (RdfEvent) d.deserialize(stream.id(), s.serialize(stream.id(), event));
    }

    private void assertSame(RdfEvent e) {
        assertEquals(event.id(), e.id());
        // The URI is compared as well, not only id equality.
        assertEquals(event.id().uri(), e.id().uri());
        assertEquals(stream, e.streamId());
        assertEquals(1234L, e.timestamp());
        assertEquals(RdfFormat.NTriples, e.format());
        assertEquals(event.data(), e.data());
    }
}
