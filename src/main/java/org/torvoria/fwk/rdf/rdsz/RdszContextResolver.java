package org.torvoria.fwk.rdf.rdsz;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.stream.LifeCycle;

/**
 * A service interface to implementations that resolve RDSZ contexts by pattern or by an assigned id.
 */
public interface RdszContextResolver
extends LifeCycle {

    /**
     * Saves the supplied RDSZ context and assigns a unique id.
     *
     * If a context with the same triple pattern has already been registered, the previously registered
     * context is returned unmodified.
     *
     * @param ctx
     *            the context to register
     * @return the context resolved from the repository
     */
    RdszContext put(RdszContext ctx);

    /**
     * Lookups by WavesId go through getContextKey, so implementations can change keying in one
     * place.
     */
    default RdszContext getById(WavesId id) { return getById(getContextKey(id)); }

    default RdszContext getById(WavesId id, boolean refreshOnFailure) {
        return getById(getContextKey(id), refreshOnFailure);
    }

    /**
     * Refreshes on a miss by default.
     */
    default RdszContext getById(String id) {
        return getById(id, true);
    }

    /**
     * Retrieves an RDSZ context by id.
     *
     * If the context cannot be found in the current repository and <tt>refreshOnFailure</tt> is <tt>true</tt>,
     * the refresh method is invoked before retrying the lookup to make up for any external modifications.
     *
     * @param id
     *            the context identifier
     * @param refreshOnFailure
     *            whether to perform a <tt>refresh</tt> in case lookup fails in the current repository state
     * @return the context that is associated with the supplied id, or <tt>null</tt> if none exists
     */
    RdszContext getById(String id, boolean refreshOnFailure);

    /**
     * Retrieves an RDSZ context by its triple pattern.
     * @param triplePattern
     *            a triple description
     * @return
     *            the context with the supplied triple pattern or <tt>null</tt> if it cannot be found
     */
    RdszContext getByPattern(String triplePattern);

    /**
     * Gets the context registry key for the supplied id.
     * @param id
     *            the context id
     * @return
     *            the associated registry key
     */
    String getContextKey(WavesId id);

    /**
     * Gets the parent id of this resolver.
     * @return
     *            the parent id
     */
    WavesId getParentId();
}
