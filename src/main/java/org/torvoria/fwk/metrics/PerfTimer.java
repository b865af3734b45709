package org.torvoria.fwk.metrics;

import java.io.Closeable;

/**
 * A timer that records time distributions of single events.
 */
public interface PerfTimer {

	/**
	 * Closing a context stops it, allowing use in try-with-resources.
	 */
	interface TimerContext extends Closeable {
		void stop();

		@Override
		default void close() {
			stop();
		}
	}

	/**
	 * Starts timing; the elapsed time is recorded when the returned context stops.
	 */
	TimerContext time();

}
