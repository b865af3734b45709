/*
 * Lists component kinds, each with a short prefix and a String.format pattern that turns a
 * filter's and, optionally, a stream's encoded ids into a component's short id. Pattern arguments
 * are fixed: 1 is the prefix, 2 the filter id, 3 the stream id.
 */
package org.torvoria.fwk.id;

import org.torvoria.fwk.util.Args;

/**
 * Categories of components that participate in this framework.
 */
public enum ComponentType
{
    /**
     * Inward data stream adapter.
     */
    QueueConsumer      ("QIn", true),

    /**
     * Input data stream tractor.
     */
    InputStream        ("FIn", "F-%2$s_S-%3$s", true),

    /**
     * Stream window manager.
     */
    StreamWindowMgr    ("Wndw", true),

    /**
     * Step tick manager.
     */
    StreamStepTick     ("Step", true),

    /**
     * Rolling buffer
     */
    RollingBuffer      ("ZBuf", "F-%2$s_S-%3$s", true),

    /**
     * Continuous SPARQL query processor.
     */
    CSparqlProcessor   ("CQry", false),

    /**
     * Reasoning engine.
     */
    Reasoner           ("Rsng", false),

    /**
     * RDF re-sizer.
     */
    RdfCompressor      ("Rdsz", false),

    /**
     * Outward data stream adapter.
     */
    QueueProducer      ("QOut", false);

    public final String prefix;
    private final String idFormat;
    private final boolean requiresStreamId;

    // - - -

    private ComponentType(
        String prefix, boolean requiresStreamId) {

        // This default pattern applies when none is given: QueueConsumer with filter "a" and
        // stream "b" yields "QIn-a_S-b", and CSparqlProcessor with filter "a" yields "CQry-a".
        this(prefix,
            (requiresStreamId ? "%1$s-%2$s_S-%3$s" : "%1$s-%2$s"),
            requiresStreamId);
    }

    private ComponentType(
        String prefix, String format, boolean requiresStreamId) {

        this.prefix = Args.notNull(prefix, "prefix");
        this.idFormat = Args.notNull(format, "format");
        this.requiresStreamId = requiresStreamId;
    }

    // - - -

    public String componentId(String filterRawId) {
        // Kinds whose pattern needs a stream id must use the two-argument form.
        if (requiresStreamId)
            throw new UnsupportedOperationException("Stream id. required for " + this + " components");

        return componentId(filterRawId, null);
    }

    public String componentId(String filterRawId, String streamRawId) {
        if (requiresStreamId && streamRawId == null)
            throw new IllegalArgumentException("streamRawId");

        // A pattern that omits an argument drops it: InputStream gives "F-a_S-b" without its
        // prefix, and stream-free kinds ignore any stream passed.
        return String.format(idFormat, prefix, filterRawId, streamRawId);
    }
}
