/*
 * Describes each identifier kind: its parent kind, URI segment, short-id prefix and whether it
 * reuses the parent's number. DefaultWavesId and LocalObjectIdFactory read these fields to build
 * ids.
 */
package org.torvoria.fwk.id;

public enum IdType
{
    Stream     ("stream", "S"),

    Event      (Stream, "E"),

    Filter     (Stream, "filter", "F", true),

    Source     (Stream, "source", "Src", true),

    Sink       (Stream, "sink", "Snk", true),

    Component  (Filter, null, null, false);

    public final String uriPrefix;
    public final String shortPrefix;
    public final IdType parent;
    /**
     * True for Filter, Source and Sink, whose number is copied from their parent.
     */
    public final boolean inheritId;

    // - - -

    private IdType(
        String uriPrefix, String shortPrefix) {

        this(null, uriPrefix, shortPrefix, false);
    }

    private IdType(
        IdType parent, String shortPrefix) {

        this(parent, null, shortPrefix, false);
    }

    private IdType(
        IdType parent, String uriPrefix, String shortPrefix, boolean inheritId) {

        this.uriPrefix = uriPrefix;
        this.shortPrefix = shortPrefix;
        this.parent = parent;
        this.inheritId = inheritId;
    }
}
