package org.torvoria.fwk.stream;

import java.util.Collection;

/**
 * Buffer of items scored by time, read by time window.
 */
public interface RollingBuffer<T> extends LifeCycle
{
    long getWindowSize();

    /**
     * The score, not anything in the item, decides which windows hold it.
     */
    void put(long score, T data);

    /**
     * The items of the window that ends at score; older items are dropped.
     */
    Collection<T> get(long score);

    Collection<T> get(long from, long to);

    Collection<T> purge(long before);
}
