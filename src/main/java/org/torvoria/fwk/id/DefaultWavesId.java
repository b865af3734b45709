package org.torvoria.fwk.id;

import java.io.Serializable;

import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * Identity is the short id alone: equals, hashCode and compareTo ignore URI, base URI and type.
 */
public class DefaultWavesId implements WavesId, Serializable
{
    private static final long serialVersionUID = 1L;

    // - - -

    private final IdType type;
    private final String shortId;
    private final String uri;
    private final String baseUri;
    private final long id;

    // - - -

    /**
     * Creates a new unique identifier.
     * @param type identifier type
     * @param id local identifier
     * @param baseUri base URI (scheme + authority + path without trailing '/')
     */
    public DefaultWavesId(IdType type, long id, String baseUri) {
        this(type, id, Args.notEmpty(baseUri, "baseUri"), null);
    }

    /**
     * Creates a new identifier with a parent.
     * @param type identifier type
     * @param id local identifier
     * @param parent parent identifier
     */
    public DefaultWavesId(IdType type, long id, WavesId parent) {
        this(type, id, null, Args.notNull(parent, "parent"));
    }

    /* package */ DefaultWavesId(IdType type, long id, String baseUri, WavesId parent) {
        Args.notNull(type, "type");
        // Local ids must be positive, so -1 can serve elsewhere as the "not found" value.
        Args.positive(id, "id");

        this.type = type;
        this.id = id;

        // An explicit base URI wins over the parent's; with neither, base URI stays null.
        this.baseUri = (baseUri != null ?
            baseUri :
            (parent != null ?
                parent.baseUri() :
                null));

        this.shortId = toShortId(type, id, parent);
        this.uri = toUri(type, id, this.baseUri, parent);
    }

    /**
     * Creates an identifier from (part of) a Waves resource.
     * @param type identifier type
     * @param sid local portion of the resource id
     * @param uri resource URI
     * @param baseUri application's base URI
     */
    public DefaultWavesId(IdType type, String sid, String uri, String baseUri) {
        // Unlike the other constructors this one does not check that the extracted id is positive;
        // it only rejects a negative result.
        this.type = Args.notNull(type, "type");
        this.baseUri = baseUri;

        /* extract id... */
        long id = -1L;

        /* ...from URI... */
        if (StringUtils.isSet(uri))
            id = extractIdFromUri(uri);

        /* ...or from id. */
        if (id < 0L && StringUtils.isSet(sid))
            id = extractIdFromShortId(sid);

        /* We got nothing... */
        if (id < 0L)
            throw new IllegalArgumentException("One of sid or uri required");

        this.id = id;

        // Given strings are kept as is, not rebuilt from the id, so a parsed id keeps its original
        // spelling.
        this.shortId = (StringUtils.isSet(sid) ? sid : toShortId(type, id, null));
        this.uri = (StringUtils.isSet(uri) ? uri : toUri(type, id, this.baseUri, null));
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
        return this.type;
    }

    @Override
    public String baseUri() {
        return this.baseUri;
    }

    @Override
    public long localId() {
        return this.id;
    }

    // - - -

    @Override
    public String toString() {
        return id();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WavesId) && (id().equals(((WavesId) o).id()));
    }

    @Override
    public int hashCode() {
        return id().hashCode();
    }

    @Override
    public int compareTo(WavesId o) {
        return id().compareTo(o.id());
    }

    // - - -

    protected String toShortId(IdType type, long id, WavesId parent) {
        // Child types that do not inherit their parent's id embed the parent id, for example a
        // Filter id 1025 under Stream 1026 gives "F-sq_sp". Types that inherit, or have no parent,
        // get only their own prefix and id.
        return ((parent != null && type.parent != null && ! type.inheritId) ?
            (type.shortPrefix != null ?
                ((type.shortPrefix + '-') + encode(parent.localId()) + '_' + encode(id)) :
                ((parent.id()) + '_' + encode(id))) :
            ((type.shortPrefix + '-') + encode(id)));
    }

    protected String toUri(IdType type, long id, String baseUri, WavesId parent) {
        // With a parent the URI nests under it, with the type's URI prefix if it has one, for
        // example ".../stream/sq/filter/sq"; otherwise it is baseUri/uriPrefix/id, ".../stream/sq".
        return ((parent != null && type.parent != null) ?
            (parent.uri() + '/' + (type.uriPrefix != null ? type.uriPrefix + '/' : "") + encode(id)) :
            (baseUri + '/' + type.uriPrefix + '/' + encode(id)));
    }

    protected long extractIdFromShortId(String sid) {
        long id = -1L;

        try {
            // '_' is tried before '-' so that "F-sq_sp" yields the child part "sp", not "sq_sp".
            int sep = sid.indexOf('_');
            if (sep == -1)
                sep = sid.indexOf('-');

            if (sep != -1)
                id = decode(sid.substring(sep + 1));
        }
        catch (Exception ignored) { }

        return id;
    }

    protected long extractIdFromUri(String uri) {
        long id = -1L;

        try {
            /* the local id is the last path segment */
            int sep = uri.lastIndexOf('/');
            if (sep != -1)
                id = decode(uri.substring(sep + 1));
        }
        catch (Exception ignored) { }

        return id;
    }

    // - - -

    protected static String encode(long id) {
        // Base 36 keeps ids short, for example 1025 becomes "sh".
        return Long.toString(id, 36);
    }

    protected static long decode(String s) {
        return Long.parseLong(s, 36);
    }
}
