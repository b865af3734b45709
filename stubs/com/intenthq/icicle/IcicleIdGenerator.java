/*
 * Stand-in for the Icicle id generator library, which no package registry serves: a small working
 * replacement with only what this project calls. Ids are drawn through Redis.
 */
package com.intenthq.icicle;

import java.util.Optional;

import com.intenthq.icicle.redis.Redis;
import com.intenthq.icicle.redis.RoundRobinRedisPool;

/**
 * Generates ids unique across all processes sharing the Redis servers: the server's sequence in
 * the high bits, its logical shard id in the low {@value #SHARD_ID_BITS} bits.
 */
public class IcicleIdGenerator {
    public static final String SHARD_ID_KEY = "icicle-generator-logical-shard-id";
    public static final String SEQUENCE_KEY = "icicle-generator-sequence";
    public static final int SHARD_ID_BITS = 10;

    private final RoundRobinRedisPool pool;

    public IcicleIdGenerator(RoundRobinRedisPool pool) {
        this.pool = pool;
    }

    /**
     * Tries each server in turn; empty when none answers.
     */
    public Optional<Id> generateId() {
        for (int i = 0; i < pool.size(); i++) {
            Redis redis = pool.next();
            try {
                long[] shardAndSequence = redis.nextSequence(SHARD_ID_KEY, SEQUENCE_KEY);
                long shard = shardAndSequence[0] & ((1L << SHARD_ID_BITS) - 1);
                return Optional.of(new Id((shardAndSequence[1] << SHARD_ID_BITS) | shard));
            } catch (RuntimeException e) {
                // try the next server
            }
        }
        return Optional.empty();
    }
}
