package org.torvoria.fwk.metrics;

/**
 * A counter that tracks a time series of values.
 */
public interface StatCounter {

    /**
     * Adds one sample to the distribution of recorded values.
     */
    void update(long value);
}
