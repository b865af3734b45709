package org.torvoria.fwk.metrics;

/**
 * A counter that tracks a single value, which can be incremented and decremented.
 */
public interface PerfCounter {

    /**
     * Increments the counter by a specified value.
     * @param value the increment to apply
     */
    void inc(long value);

    /**
     * Shorthand for a step of one.
     */
    default void inc() { inc(1); }

    /**
     * Decrements the counter by a specified value.
     * @param value the decrement to apply
     */
    void dec(long value);

    /**
     * Shorthand for a step of one.
     */
    default void dec() { dec(1); }

}
