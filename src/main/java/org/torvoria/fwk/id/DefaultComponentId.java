package org.torvoria.fwk.id;

import java.io.Serializable;

import org.torvoria.fwk.util.Args;

/**
 * Component ids are built from a filter and an optional stream rather than from a counter, so
 * equality, hashing and ordering all go by the short id, or by the URI when there is none.
 */
public class DefaultComponentId implements ComponentId, Serializable
{
    private static final long serialVersionUID = 1L;

    // - - -

    private final ComponentType type;
    private final String shortId;
    private final String uri;
    private final String baseUri;

    // - - -

    /**
     * New component.
     * @param type component type
     * @param filter filter holding this component
     * @param stream stream. If not null, must be a WavesId of type "stream"
     */
    public DefaultComponentId(
        ComponentType type, WavesId filter, WavesId stream) {

        // Only type and filter are checked; a null stream is allowed and drops the stream part
        // from both the short id and the URI.
        Args.notNull(type, "type");
        Args.notNull(filter, "filter");

        this.type = type;
        this.baseUri = filter.baseUri();

        /* local id */
        this.shortId = type.componentId(
            DefaultWavesId.encode(filter.localId()),
            (stream != null ? DefaultWavesId.encode(stream.localId()) : null));

        /* uri */
        StringBuilder uriBuilder = new StringBuilder(128);
        // The URI nests under the filter URI, for example filter URI + "/qin/" + encoded stream
        // id.
        uriBuilder.append(filter.uri()).append('/').append(type.prefix.toLowerCase());

        if (stream != null)
            uriBuilder.append('/').append(DefaultWavesId.encode(stream.localId()));

        this.uri = uriBuilder.toString();
    }

    /**
     * Parsed component id.
     * @param type component type
     * @param sid local part of the identifier
     * @param uri identifier's URI
     * @param baseUri application's base URI
     */
    public DefaultComponentId(
        ComponentType type, String sid, String uri, String baseUri) {

        // Parsed ids are stored as given, without checks or null filling, so either sid or uri may
        // be null here.
        this.type = type;
        this.baseUri = baseUri;
        this.shortId = sid;
        this.uri = uri;
    }

    // - - -

    @Override
    public String id() {
        return this.shortId;
    }

    @Override
    public String uri() {
        return this.uri;
    }

    @Override
    public IdType type() {
        return IdType.Component;
    }

    @Override
    public String baseUri() {
        return this.baseUri;
    }

    @Override
    public long localId() {
        // Components carry no numeric id, so -1 marks its absence.
        return -1L;
    }

    @Override
    public ComponentType componentType() {
        return this.type;
    }

    // - - -

    @Override
    public String toString() {
        return id();
    }

    @Override
    public boolean equals(Object o) {
        // Equality accepts any ComponentId with the same short id, whatever its class.
        return (o instanceof ComponentId) && (key(this).equals(key((ComponentId) o)));
    }

    @Override
    public int hashCode() {
        return key(this).hashCode();
    }

    @Override
    public int compareTo(WavesId o) {
        return key(this).compareTo(key(o));
    }

    /**
     * A component id parsed from its URI has no short id; its URI stands for it then.
     */
    private static String key(WavesId id) {
        return (id.id() != null) ? id.id() : id.uri();
    }
}
