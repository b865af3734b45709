package org.torvoria.storm.rdf.rdsz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.BaseRdszContextResolver;
import org.torvoria.fwk.rdf.rdsz.RdszContext;

public class MemoryContextResolver extends BaseRdszContextResolver {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every resolver in this JVM and keyed by parent stream ID, so resolvers for the
	 * same stream read and write one map. Being static, it is not serialized with the resolver.
	 */
	private static final Map<WavesId,Map<String,RdszContext>> backends = new ConcurrentHashMap<>();
	
	private transient Map<String,RdszContext> backend;

	/**
	 * Create a new context resolver with default cache size ({@value #DEFAULT_CACHE_SIZE}).
	 * 
	 * @param parentId the parent stream ID that owns this resolver.
	 */
	public MemoryContextResolver(final WavesId parentId) {
		this(parentId, DEFAULT_CACHE_SIZE);
	}

	/**
	 * Create a new context resolver.
	 * 
	 * @param parentId the parent stream ID that owns this resolver.
	 * @param cacheSize the size of the in memory cache.
	 */
	public MemoryContextResolver(final WavesId parentId, final int cacheSize) {
		super(parentId, cacheSize);
		// putIfAbsent keeps contexts already saved by an earlier resolver for the same parent
		// instead of replacing them with an empty map.
		backends.putIfAbsent(parentId, new ConcurrentHashMap<>());
	}
	
	@Override
	public void refresh() {
		for(RdszContext ctx : getBackend().values())
			register(ctx);
	}

	@Override
	public void save(final RdszContext ctx) {
		getBackend().put(getContextKey(ctx.id()), ctx);
	}

	@Override
	protected void delete(final RdszContext ctx) {
		getBackend().remove(getContextKey(ctx.id()));
	}
	
	
	/**
	 * The field is transient, so after deserialization it is null and is looked up again from the
	 * shared map on first use, where a process that never ran the constructor adds it.
	 */
	private Map<String,RdszContext> getBackend() {
		if (backend == null)
			backend = backends.computeIfAbsent(parentId, k -> new ConcurrentHashMap<>());
		return backend;
	}

}
