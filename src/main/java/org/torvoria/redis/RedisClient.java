package org.torvoria.redis;

import java.io.Serializable;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.stream.LifeCycle;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Shared Redis client; one instance per "host:port" is kept in a static registry so every
 * component asking for the same server shares one connection pool.
 */
public class RedisClient implements LifeCycle, Serializable {
    /** Default Redis port */
    public static final int DEFAULT_REDIS_PORT = 6379;

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Redis client known connection pools */
    private static final ConcurrentMap<String,RedisClient> knownPools = new ConcurrentHashMap<>();

    /** Redis host */
    private final String host;

    /** Redis port */
    private final int port;

    /** Redis connection pool */
    private transient JedisPool redis;

    /**
     * Constructor.
     *
     * @param host the Redis host
     * @param port the Redis port
     */
    public RedisClient(String host, int port) {
        this.host = Args.notEmpty(host, "host");

        // A zero or negative port falls back to 6379 rather than failing.
        this.port = port <= 0 ? DEFAULT_REDIS_PORT : port;
    }

    @Override
    public synchronized void init(String name, Properties config) {
        // Only the first init builds the pool, so many components calling init on the same shared
        // client, from any thread, create one pool.
        if(redis == null) {
            JedisPoolConfig cfg = new JedisPoolConfig();
            cfg.setMaxTotal(64);
            cfg.setMaxIdle(16);
            cfg.setMinIdle(8);

            redis = new JedisPool(cfg, host, port);
        }
    }

    @Override
    public void shutdown() {
        if(redis != null) {
            redis.destroy();
            redis = null;
        }
    }

    /**
     * Gets a Redis connection.
     *
     * @return a Redis connection
     */
    public final Jedis getConnection() {
        return getPool().getResource();
    }

    /**
     * Gets the Redis connection pool.
     *
     * @return the Redis connection pool
     */
    public final JedisPool getPool() {
        // Connections are only available between init and shutdown; shutdown clears the pool for
        // every user of this shared instance.
        if(redis == null)
            throw new IllegalStateException("Resolver not initialized");

        return redis;
    }

    /**
     * Converts from byte buffer to ASCII string.
     *
     * @param buf the byte buffer to convert
     *
     * @return the ASCII string
     */
    public final String toRedisString(byte[] buf) {
        return Base64.getEncoder().encodeToString(Args.notNull(buf, "buf"));
    }

    /**
     * Converts from ASCII string to byte buffer.
     *
     * @param s the ASCII string to convert
     *
     * @return the byte buffer
     */
    public final byte[] fromRedisString(String s) {
        return Base64.getDecoder().decode(Args.notEmpty(s, "s"));
    }

    /**
     * Gets the default Redis client.
     *
     * @return the Redis client
     */
    public static RedisClient get() {
        return get(null, -1);
    }

    /**
     * Gets the Redis client for the given host and port.
     *
     * @param host the Redis host
     * @param port the Redis port
     *
     * @return the Redis client
     */
    public static RedisClient get(String host, int port) {
        // Configuration is consulted only when both host and port are unset; a value like
        // "h1:7000, h2" uses just the first entry, giving h1 and 7000.
        if(StringUtils.isBlank(host) && port <= 0) {
            String h =  Configuration.getValue("redis.host");

            if(!StringUtils.isBlank(h)) {
                String[] elts = h.split("\\s*,\\s*")[0].split(":");

                // A port given in configuration must parse as a positive integer, otherwise an
                // exception is thrown.
                if(elts.length > 1 && StringUtils.isSet(elts[1]))
                    port = Args.positive(Integer.parseInt(elts[1]), "redis.host");

                host = elts[0];
            }
        }

        if(StringUtils.isBlank(host))
            host = "localhost";
        if(port <= 0)
            port = DEFAULT_REDIS_PORT;

        String key = host + ':' + port;

        RedisClient redis = knownPools.get(key);

        // putIfAbsent then get lets concurrent callers race safely: the loser's instance is
        // dropped and all get the same registered client.
        if(redis == null) {
            knownPools.putIfAbsent(key, new RedisClient(host, port));
            redis = knownPools.get(key);
        }

        return redis;
    }
}
