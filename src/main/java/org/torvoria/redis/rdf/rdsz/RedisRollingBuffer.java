package org.torvoria.redis.rdf.rdsz;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.RollingBuffer;
import org.torvoria.fwk.util.Args;
import org.torvoria.protobuf.ProtobufSerializer;
import org.torvoria.redis.RedisClient;

import redis.clients.jedis.Jedis;

/**
 * Time-window buffer stored as a Redis sorted set keyed by the owner id; events are scored by
 * time.
 */
public class RedisRollingBuffer implements RollingBuffer<Event<?>>, Serializable {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Class logger */
	private static final Logger log = LogManager.getLogger();

	/** Key of the Redis sorted set holding the buffer */
	private final String key;

	/** Time window size */
	private final long windowSize;

	/** Redis connection */
	private final RedisClient redis;

	/** Protobuffers serializer */
	private transient ProtobufSerializer serializer;

	/**
	 * Constructor
	 *
	 * @param parentId		the associated parent id.
	 * @param windowSize	the time window size
	 */
	public RedisRollingBuffer(WavesId parentId, long windowSize) {
		this(parentId, null, -1, windowSize);
	}

	/**
	 * Constructor
	 *
	 * @param id			the buffer owner id.
	 * @param host			the Redis server host
	 * @param port			the Redis server port
	 * @param windowSize	the time window size
	 */
	public RedisRollingBuffer(WavesId id, String host, int port, long windowSize) {
		this(id, RedisClient.get(host, port), windowSize);
	}

	/**
	 * Constructor
	 *
	 * @param id			the buffer owner id.
	 * @param redis			the Redis connection pool
	 * @param windowSize	the time window size
	 */
	public RedisRollingBuffer(WavesId id, RedisClient redis, long windowSize) {
		this.key = Args.notNull(id, "id").id();

		this.redis = Args.notNull(redis, "redis");

		this.windowSize = Args.positive(windowSize, "windowSize");
	}

	@Override
	public void init(String name, Properties config) {
		redis.init(name, config);

		serializer = new ProtobufSerializer();
	}

	@Override
	public void shutdown() {
		//Nothing to do
	}

	@Override
	public long getWindowSize() {
		return windowSize;
	}

	@Override
	public void put(long score, Event<?> data) {
		// The event's local id is appended as a fraction so events sharing a timestamp get
		// distinct scores, e.g. score 1000 and local id 42 give 1000.42; ordering within a
		// timestamp follows the decimal value, so local id 5 (1000.5) sorts after 42 (1000.42).
		double r_score = Double.parseDouble(score + "." + data.id().localId());
		// Serialized events are Base64-encoded so binary data can be stored as a Redis string
		// member.
		String value = redis.toRedisString(serializer.serialize(data));

		try(Jedis cnx = redis.getConnection()) {
			cnx.zadd(key, r_score, value);
		}

		if(log.isTraceEnabled())
			log.trace("[" + key + "] add: " + r_score + " -> " + data.id());
	}

	@Override
	public Collection<Event<?>> get(long score) {
		long first = score - windowSize;

		try(Jedis cnx = redis.getConnection()) {
			// Events older than the window are purged before reading, e.g. score 5000 with window
			// 1000 removes scores up to 1000 inclusive, then returns 1000..5000, newest first.
			purge(cnx, first);

			return get(cnx, first, score);
		}
	}

	@Override
	public Collection<Event<?>> get(long from, long to) {
		try(Jedis cnx = redis.getConnection()) {
			return get(cnx, from, to);
		}
	}

	@Override
	public Collection<Event<?>> purge(long before) {
		try(Jedis cnx = redis.getConnection()) {
			return purge(cnx, before);
		}
	}

	/**
	 * Gets events in the given time interval.
	 *
	 * @param cnx	Redis connection
	 * @param from	the inferior bound of the time interval
	 * @param to	the posterior bound of the time interval
	 *
	 * @return the collection of events in the given time interval
	 */
	private Collection<Event<?>> get(Jedis cnx, long from, long to) {
		// Bounds are inclusive and results come newest first because the reverse range takes the
		// upper bound first. Events stamped "to" score to.localId, so the range ends just before
		// to + 1.
		Set<String> results = cnx.zrevrangeByScore(key, "(" + (to + 1), String.valueOf(from));
		Collection<Event<?>> events = new LinkedList<>();

		for(String v : results)
			events.add((Event<?>) serializer.deserialize(redis.fromRedisString(v)));

		return events;
	}

	/**
	 * Purges events before a given instant.
	 *
	 * @param cnx		Redis connection
	 * @param before	the instant to purge before
	 *
	 * @return always null
	 */
	private Collection<Event<?>> purge(Jedis cnx, long before) {
		// Removes scores from 0 through before inclusive; events with negative scores are never
		// purged here.
		cnx.zremrangeByScore(key, 0, before);

		return null;
	}
}
