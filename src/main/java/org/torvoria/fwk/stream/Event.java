/*
 * Immutable base of stream events: every field is final and set once by a subclass constructor,
 * and Java serialization of an event also writes its ids and payload, so those must be
 * serializable at run time.
 */
package org.torvoria.fwk.stream;

import java.io.Serializable;

import org.torvoria.fwk.id.WavesId;

/**
 * An event of a stream: its id, the stream it belongs to, its timestamp and its payload.
 */
public abstract class Event<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final WavesId id;
    private final WavesId streamId;
    private final long timestamp;
    private final T payload;

    protected Event(WavesId id, WavesId streamId, long timestamp, T payload) {
        this.id = id;
        this.streamId = streamId;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public WavesId id() {
        return id;
    }

    public WavesId streamId() {
        return streamId;
    }

    public long timestamp() {
        return timestamp;
    }

    public T payload() {
        return payload;
    }

    @Override
    public String toString() {
        // Leaves the payload out and joins stream id, event id and timestamp with "|".
        return streamId + "|" + id + "|" + timestamp;
    }
}
