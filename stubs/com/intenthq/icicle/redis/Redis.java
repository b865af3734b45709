/*
 * Stand-in for the Icicle id generator library, which no package registry serves: a small working
 * replacement with only what this project calls. Ids are drawn through Redis.
 */
package com.intenthq.icicle.redis;

/**
 * A Redis server that ids are drawn from.
 */
public interface Redis {
    /**
     * Returns the server's shard id (0 when unset) and its next sequence number.
     */
    long[] nextSequence(String shardIdKey, String sequenceKey);
}
