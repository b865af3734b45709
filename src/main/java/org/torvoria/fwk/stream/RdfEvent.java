package org.torvoria.fwk.stream;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;

/**
 * An event whose payload is an RDF document in the given format.
 */
public class RdfEvent extends Event<String>
{
    private static final long serialVersionUID = 1L;

    private final RdfFormat format;

    public RdfEvent(WavesId id, WavesId streamId, long timestamp, RdfFormat format, String data) {
        super(id, streamId, timestamp, data);
        this.format = format;
    }

    public RdfFormat format() {
        return format;
    }

    /**
     * The RDF text is the payload itself; this is a typed name for it.
     */
    public String data() {
        return payload();
    }
}
