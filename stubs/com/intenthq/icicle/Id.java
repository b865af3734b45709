/*
 * Stand-in for the Icicle id generator library, which no package registry serves: a small working
 * replacement with only what this project calls. Ids are drawn through Redis.
 */
package com.intenthq.icicle;

/**
 * A generated id.
 */
public class Id {
    private final long id;

    public Id(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
