/*
 * Stand-in for the Icicle id generator library, which no package registry serves: a small working
 * replacement with only what this project calls. Ids are drawn through Redis.
 */
package com.intenthq.icicle.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out its servers in turn.
 */
public class RoundRobinRedisPool {
    private final List<Redis> servers;
    private final AtomicInteger next = new AtomicInteger();

    public RoundRobinRedisPool(List<Redis> servers) {
        this.servers = new ArrayList<>(servers);
    }

    public int size() {
        return servers.size();
    }

    public Redis next() {
        return servers.get(Math.floorMod(next.getAndIncrement(), servers.size()));
    }
}
