/*
 * Stand-in for the Icicle id generator library, which no package registry serves: a small working
 * replacement with only what this project calls. Ids are drawn through Redis.
 */
package com.intenthq.icicle;

import java.util.Arrays;
import java.util.List;

import com.intenthq.icicle.redis.Redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * A Redis server reached through a Jedis pool.
 */
public class JedisIcicle implements Redis {
    /** Reads the shard id and increments the sequence in one atomic step. */
    private static final String SCRIPT =
        "return {tonumber(redis.call('GET', KEYS[1]) or '0'), redis.call('INCR', KEYS[2])}";

    private final JedisPool pool;

    public JedisIcicle(JedisPool pool) {
        this.pool = pool;
    }

    @Override
    public long[] nextSequence(String shardIdKey, String sequenceKey) {
        try (Jedis cnx = pool.getResource()) {
            List<?> r = (List<?>) cnx.eval(SCRIPT, Arrays.asList(shardIdKey, sequenceKey), Arrays.<String>asList());
            return new long[] { (Long) r.get(0), (Long) r.get(1) };
        }
    }
}
