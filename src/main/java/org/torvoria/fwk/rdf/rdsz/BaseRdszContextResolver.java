/*
 * Keeps RDSZ contexts in two maps, one by id key and one by triple pattern. The id map is bounded
 * in size when a maximum is given. put() reuses a context with the same pattern or creates one
 * with a new id, registers it and hands it to save(). getById() can call refresh() on a miss.
 * Subclasses supply refresh, save and delete, and can reload stored contexts through register().
 */
package org.torvoria.fwk.rdf.rdsz;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

public abstract class BaseRdszContextResolver
implements RdszContextResolver, Serializable {

    public static final int DEFAULT_CACHE_SIZE = 128;

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger();

    protected final WavesId parentId;
    protected final Map<String, RdszContext> ctxByPattern;
    protected final Map<String, RdszContext> ctxById;

    protected BaseRdszContextResolver() {
        this(null);
    }

    protected BaseRdszContextResolver(WavesId parentId) {
        this(parentId, DEFAULT_CACHE_SIZE);
    }

    /**
     * A positive maxSize gives an access-ordered LinkedHashMap, so gets and puts move an entry to
     * the end and the least recently used entry is evicted. With the default of 128, the initial
     * capacity is 128/4+1 = 33.
     */
    protected BaseRdszContextResolver(WavesId parentId, int maxSize) {
        this.ctxByPattern = new HashMap<>();
        this.parentId = parentId;
        Map<String, RdszContext> m;
        if (maxSize > 0) {
            int c = maxSize / 4 + 1;
            m = new LinkedHashMap<String, RdszContext>(c, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, RdszContext> eldest) {
                    // This runs after each insertion into ctxById. It also runs inside the put or
                    // register call that caused it, so under the resolver's lock. The evicted
                    // context's pattern entry is dropped and delete() is called, which keeps both
                    // maps in step.
                    boolean remove = this.size() > maxSize;
                    if (remove) {
                        RdszContext ctx = eldest.getValue();
                        ctxByPattern.remove(ctx.triplePattern);
                        delete(ctx);
                    }
                    return remove;
                }
            };
        } else {
            // A zero or negative maxSize means no eviction at all.
            m = new HashMap<>();
        }
        this.ctxById = m;
    }

    @Override
    public void init(String name, Properties config) {
        refresh();
    }

    @Override
    public synchronized RdszContext put(RdszContext ctx) {
        Args.notNull(ctx, "ctx");
        Args.notEmpty(ctx.triplePattern, "ctx");
        // The lookup is by pattern only, so a supplied context with a different id or bindings but
        // the same pattern gets the existing one back.
        RdszContext ref = getByPattern(ctx.getPattern());
        if (ref == null) {
            // create a new context instance that has an id
            ref = new RdszContext(newContextId(ctx), ctx);
            register(ref);
            save(ref);
        }
        return ref;
    }

    @Override
    public synchronized RdszContext getById(String id, boolean refreshOnFailure) {
        Args.notEmpty(id, "id");
        RdszContext ctx = ctxById.get(id);
        // A miss with refreshOnFailure reloads through refresh() and retries once.
        if (ctx == null && refreshOnFailure) {
            log.debug("Lookup failed for context {}. Refreshing...", id);
            refresh();
            ctx = ctxById.get(id);
        }
        return ctx;
    }

    @Override
    public synchronized RdszContext getByPattern(String triplePattern) {
        triplePattern = Args.notEmpty(triplePattern, "triplePattern");
        return ctxByPattern.get(triplePattern);
    }

    @Override
    public String getContextKey(WavesId id) {
        return Args.notNull(id, "id").id();
    }

    @Override
    public WavesId getParentId() {
        return parentId;
    }

    protected abstract void refresh();

    protected abstract void save(RdszContext ctx);

    protected abstract void delete(RdszContext ctx);

    /**
     * The supplied context is not consulted; each call creates a fresh Component id under
     * parentId.
     */
    protected WavesId newContextId(RdszContext ctx) {
        return ObjectIdFactory.newId(IdType.Component, this.parentId);
    }

    protected WavesId newContextId(String key) {
        return ObjectIdFactory.fromId(IdType.Component, Args.notNull(key, "key"));
    }

    /**
     * ctxById is keyed by getContextKey(id), the id string by default, so re-registering the same
     * id replaces the old entry and logs nothing.
     */
    protected final void register(RdszContext ctx) {
        String ctxId = getContextKey(ctx.id);
        RdszContext oldCtx = ctxById.put(ctxId, ctx);
        ctxByPattern.put(ctx.triplePattern, ctx);
        if (log.isDebugEnabled() && oldCtx == null) {
            log.debug("Registered RDSZ context \"{}\" with {} bindings and {} prefixes",
                    ctxId, PrimitiveUtils.wrap(ctx.refBindings.size()), PrimitiveUtils.wrap(ctx.nsPrefixes.size()));
        }
    }
}
