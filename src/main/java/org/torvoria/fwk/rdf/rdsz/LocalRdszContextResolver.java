package org.torvoria.fwk.rdf.rdsz;

import org.torvoria.fwk.id.WavesId;

/**
 * Simple implementation of an RDSZ context resolver.
 *
 * Contexts are managed within the current VM only.
 * Reference bindings are not persisted on the file system or any other persistent storage
 * and thus need to be supplied by the client for context reuse in distinct processes.
 */
public class LocalRdszContextResolver
extends BaseRdszContextResolver {

    private static final long serialVersionUID = 1L;

    /**
     * No parent id and the default cache size.
     */
    public LocalRdszContextResolver() {
    }

    public LocalRdszContextResolver(WavesId parentId) {
        super(parentId);
    }

    public LocalRdszContextResolver(WavesId parentId, int maxSize) {
        super(parentId, maxSize);
    }

    /**
     * Nothing external to reload, so a failed lookup stays failed.
     */
    @Override
    protected void refresh() {
        // no-op: contexts are never refreshed from file system or other persistent storage
    }

    @Override
    protected void save(RdszContext ctx) {
        // no-op: contexts are maintained in VM only
    }

    @Override
    protected void delete(RdszContext ctx) {
        // no-op: deleted contexts are garbage collected by the VM
    }

    /**
     * Drops all contexts from both maps, without calling delete for them.
     */
    public synchronized void reset() {
        ctxById.clear();
        ctxByPattern.clear();
    }
}
