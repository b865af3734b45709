/*
 * Starts the simulated clock at 2020-01-01T00:00:00Z, running 60 times faster than real time, and
 * samples it before and after a 500 ms sleep.
 */
package org.torvoria.fwk.time;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The simulated clock set from the settings.
 */
public class TimeReferenceTest {

    private static final long START = Time.parseDate("2020-01-01T00:00:00Z").getTime();

    @BeforeClass
    public static void configure() {
        System.setProperty(TimeReference.CLOCK_START_DATE_PROP, "2020-01-01T00:00:00Z");
        System.setProperty(TimeReference.CLOCK_ACC_FACTOR_PROP, "60");
    }

    @Test
    public void clockStartsAtStartDateAndRunsAtFactor() throws Exception {
        long real = System.currentTimeMillis();
        long t0 = TimeReference.millis();
        Thread.sleep(500);
        long t1 = TimeReference.millis();
        long elapsed = System.currentTimeMillis() - real;

        // Bounds scale the measured real time by 60; for example, 510 ms of real time allows up to
        // 30600 simulated ms past START.
        assertTrue("starts at " + t0, t0 >= START && t0 < START + 60 * elapsed);
        assertTrue("advanced " + (t1 - t0), t1 - t0 >= 60 * 500 && t1 - t0 <= 60 * elapsed);
    }
}
