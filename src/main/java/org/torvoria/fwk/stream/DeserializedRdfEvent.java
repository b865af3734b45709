package org.torvoria.fwk.stream;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;

/**
 * An RDF event read from its serialized form, which it keeps so that it can be sent on unchanged.
 */
public class DeserializedRdfEvent extends RdfEvent
{
    public enum SerializationFormat { Protobuf }

    private static final long serialVersionUID = 1L;

    private final SerializationFormat serializationFormat;
    /**
     * Held as given. The accessor returns this same array, so changes made to it show in the
     * event.
     */
    private final byte[] serializedEvent;

    /**
     * The parsed fields and the serialized bytes are not checked against each other.
     */
    public DeserializedRdfEvent(WavesId id, WavesId streamId, long timestamp, RdfFormat format, String data,
            SerializationFormat serializationFormat, byte[] serializedEvent) {
        super(id, streamId, timestamp, format, data);
        this.serializationFormat = serializationFormat;
        this.serializedEvent = serializedEvent;
    }

    public SerializationFormat serializationFormat() {
        return serializationFormat;
    }

    public byte[] serializedEvent() {
        return serializedEvent;
    }
}
