package org.torvoria.redis.rdf.rdsz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.BaseRdszContextResolver;
import org.torvoria.fwk.rdf.rdsz.RdszContext;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.redis.RedisClient;

import redis.clients.jedis.Jedis;

public class RedisRdszContextCache extends BaseRdszContextResolver {
	/** Context elements separator char */
	private static final char CONTEXT_ELTS_SEPARATOR = '\u0004';

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Class logger */
	private static final Logger log = LogManager.getLogger();

	/** Cache key */
	private final String key;

	/** Redis connection pool */
	private final RedisClient redis;

	/** Context initiator flag */
	private final boolean contextInitiator;

	/**
	 * Constructor.
	 *
	 * @param parentId		the associated parent Resource id.
	 */
	public RedisRdszContextCache(WavesId parentId) {
		this(parentId, null, -1);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId		the associated parent Resource id.
	 * @param host			the Redis server host
	 * @param port			the Redis server port
	 */
	public RedisRdszContextCache(WavesId parentId, String host, int port) {
		this(parentId, host, port, false);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId			the associated parent Resource id.
	 * @param host				the Redis server host
	 * @param port				the Redis server port
	 * @param receiverOnly		the receiver-only flag
	 */
	public RedisRdszContextCache(WavesId parentId, String host, int port, boolean receiverOnly) {
		this(parentId, host, port, DEFAULT_CACHE_SIZE, receiverOnly);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId		the associated parent Resource id.
	 * @param maxSize		the max. size (in contexts) for this cache
	 */
	public RedisRdszContextCache(WavesId parentId, int maxSize) {
		this(parentId, null, -1, maxSize);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId		the associated parent Resource id.
	 * @param host			the Redis server host
	 * @param port			the Redis server port
	 * @param maxSize		the max. size (in contexts) for this cache
	 */
	public RedisRdszContextCache(WavesId parentId, String host, int port, int maxSize) {
		this(parentId, host, port, maxSize, false);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId			the associated parent Resource id.
	 * @param host				the Redis server host
	 * @param port				the Redis server port
	 * @param maxSize			the max. size (in contexts) for this cache
	 * @param receiverOnly		the receiver-only flag
	 */
	public RedisRdszContextCache(WavesId parentId, String host, int port, int maxSize, boolean receiverOnly) {
		this(parentId, RedisClient.get(host, port), maxSize, receiverOnly);
	}

	/**
	 * Constructor.
	 *
	 * @param parentId			the associated parent Resource id.
	 * @param redis				the Redis connection pool
	 * @param maxSize			the max. size (in contexts) for this cache
	 * @param receiverOnly		the receiver-only flag
	 */
	public RedisRdszContextCache(WavesId parentId, RedisClient redis, int maxSize, boolean receiverOnly) {
		super(parentId, maxSize <= 0 ? DEFAULT_CACHE_SIZE : maxSize);

		this.key = Args.notNull(parentId, "parentId").id();

		this.redis = Args.notNull(redis, "redis");

		this.contextInitiator = !receiverOnly;
	}

	@Override
	public void init(String name, Properties config) {
		redis.init(name, config);

		super.init(name, config);

		log.debug("Redis RDSZ context resolver {} initialized", key);
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}

	@Override
	public void save(RdszContext ctx) {
		try(Jedis cnx = redis.getConnection()) {
			cnx.sadd(key, toRedisString(ctx));

			log.debug("Saved context {} into set {}", ctx.id.id(), key);
		}
		catch(Exception e) {
			log.fatal("Failed to save RDSZ context \"{}\" to Redis", getContextKey(ctx.id()), e);

			throw new TechnicalException(e);
		}
	}

	@Override
	public void refresh() {
		try(Jedis cnx = redis.getConnection()) {
			int n = 0;
			Collection<String> contexts = cnx.smembers(key);

			if(contexts != null) {
				for(String c : contexts) {
					try {
						register(fromRedisString(c));

						n++;
					}
					catch(TechnicalException e) {
						log.error("Failed to parse RDSZ context from \"{}\"", key, e);
					}

				}
			}

			log.debug("Retrieved {} RDSZ contexts from set {}", PrimitiveUtils.wrap(n), key);
		}
		catch(Exception e) {
			log.fatal("Redis access error", e);
		}
	}

	@Override
	protected void delete(RdszContext ctx) {
		if(contextInitiator) {
			try(Jedis cnx = redis.getConnection()) {
				cnx.srem(key, toRedisString(ctx));

				log.debug("Deleted RDSZ context {}", getContextKey(ctx.id()));
			}
			catch(Exception e) {
				log.fatal("Failed to delete RDSZ context \"{}\" from {}", getContextKey(ctx.id()), key, e);
			}
		}
	}

	/**
	 * Converts from RDSZ context to compressed, Base64-encoded Redis string.
	 *
	 * @param ctx the context to convert
	 *
	 * @return the Redis string
	 */
	private String toRedisString(RdszContext ctx) {
		Args.notNull(ctx, "ctx");

		try {
			RedisValueWriter w = new RedisValueWriter();

			w.append(ctx.id.id()).append(CONTEXT_ELTS_SEPARATOR);
			w.append(ctx.getPattern()).append(CONTEXT_ELTS_SEPARATOR);
			for(String b : ctx.getRefBindings())
				w.append(b).append(RdszContext.BINDINGS_SEPARATOR);
			w.append(CONTEXT_ELTS_SEPARATOR);
			for(Map.Entry<String,String> e : ctx.nsPrefixes.entrySet())
				w.append(e.getKey()).append('\u0002').append(e.getValue()).append('\u0002');

			w.close();

			return w.toString();
		}
		catch(IOException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Converts from Redis string to RDSZ context.
	 *
	 * @param s the Redis string to convert
	 *
	 * @return the RDSZ context
	 */
	@SuppressWarnings("resource")
	private RdszContext fromRedisString(String s) {
		Args.notEmpty(s, "s");

		RdszContext ctx = null;

		try {
			String[] parts = splitToArray(decompress(s), CONTEXT_ELTS_SEPARATOR);

			WavesId id = newContextId(parts[0]);
			String pattern = parts[1];
			List<String> bindings = splitToList(parts[2], RdszContext.BINDINGS_SEPARATOR);
			// Each binding is saved with a separator after it, which leaves an empty last part.
			bindings.remove(bindings.size() - 1);
			Map<String,String> nsPrefixes = splitToMap(parts[3], '\u0002');

			ctx = new RdszContext(id, pattern, bindings, nsPrefixes);
		}
		catch(IOException e) {
			throw new TechnicalException(e);
		}

		return ctx;
	}

	/**
	 * Expands compressed and Base64-encoded string.
	 *
	 * @param s the string to uncompress
	 *
	 * @return the uncompressed string
	 *
	 * @throws IOException on I/O error
	 */
	@SuppressWarnings("resource")
	private String decompress(String s) throws IOException {
		StringWriter out = new StringWriter(s.length());
		byte[] buf = Base64.getDecoder().decode(s);
		Reader in = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(buf)), Configuration.UTF_8);

		char[] c = new char[1024];
		int l = 0;

		while((l = in.read(c)) != -1)
			out.write(c, 0, l);

		in.close();
		out.close();

		return out.toString();
	}

	/**
	 * Splits string into a list of sub-strings, using the given character delimiter.
	 *
	 * @param s 	the string to split
	 * @param sep	the delimiter
	 *
	 * @return the list of sub-strings
	 */
	private List<String> splitToList(String s, char sep) {
		List<String> elts = new ArrayList<>();

		int start;
		int pos;

		for(start = 0; (pos = s.indexOf(sep, start)) != -1; start = pos + 1)
			elts.add(s.substring(start, pos));

		elts.add(start != 0 ? s.substring(start) : s);

		return elts;
	}

	/**
	 * Splits string into an array of sub-strings, using the given character delimiter.
	 *
	 * @param s 	the string to split
	 * @param sep	the delimiter
	 *
	 * @return the array of sub-strings
	 */
	private String[] splitToArray(String s, char sep) {
		List<String> elts = splitToList(s, sep);

		return elts.toArray(new String[elts.size()]);
	}

	/**
	 * Splits string into a map of key/value sub-strings pairs,
	 * using the given character delimiter.
	 *
	 * @param s 	the string to split
	 * @param sep	the delimiter
	 *
	 * @return the map of key/value sub-strings pairs
	 */
	private Map<String,String> splitToMap(String s, char sep) {
		Map<String,String> m = new HashMap<>();

		String key = null;

		for(String e : splitToList(s, sep)) {
			if(key == null) {
				key = e;
			}
			else {
				m.put(key, e);
				key = null;
			}
		}

		return m;
	}


	/**********
	 * Private inner classes
	 **********/

	/**
	 * Writer compressing UTF-8 text into a Base64-encoded string (for Redis strings).
	 */
	private static final class RedisValueWriter extends Writer {
		private final ByteArrayOutputStream buf;
		private final Writer out;

		private boolean closed = false;

		/**
		 * Constructor
		 */
		public RedisValueWriter() throws IOException {
			this(4096);
		}

		/**
		 * Constructor
		 *
		 * @param initialCapacity the initial capacity
		 */
		public RedisValueWriter(int initialCapacity) throws IOException {
			Args.positive(initialCapacity, "initialCapacity");

			this.buf = new ByteArrayOutputStream(initialCapacity);
			this.out = new OutputStreamWriter(new GZIPOutputStream(buf), Configuration.UTF_8);
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			out.write(cbuf, off, len);
		}

		@Override
		public void write(String str, int off, int len) throws IOException {
			out.write(str, off, len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			if(!closed) {
				out.flush();
				out.close();

				closed = true;
			}
		}

		@Override
		public String toString() {
			try {
				close();

				return Base64.getEncoder().encodeToString(buf.toByteArray());
			}
			catch(IOException e) {
				throw new TechnicalException(e);
			}
		}
	}
}
