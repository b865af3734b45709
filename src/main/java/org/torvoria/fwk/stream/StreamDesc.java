package org.torvoria.fwk.stream;

import java.io.Serializable;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.util.Args;

/**
 * An input stream of a query: its id, the rolling buffer holding its window and the resolver
 * decoding its RDSZ events.
 */
public class StreamDesc implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * All three must be non-null. The query executor initialises and shuts down the buffer and
     * resolver.
     */
    public final WavesId streamId;
    public final RollingBuffer<Event<?>> buffer;
    public final RdszContextResolver resolver;

    public StreamDesc(WavesId streamId, RollingBuffer<Event<?>> buffer, RdszContextResolver resolver) {
        this.streamId = Args.notNull(streamId, "streamId");
        this.buffer = Args.notNull(buffer, "buffer");
        this.resolver = Args.notNull(resolver, "resolver");
    }
}
