/*
 * Writes RDSZ through MetricsTest.write with the influxdb and jvm reporters running every second.
 * It then polls the InfluxDB HTTP query API on this machine until both a timer named after the
 * stream and a JVM heap measurement are listed.
 */
package org.torvoria.fwk.metrics;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.LocalRdszContextResolver;

/**
 * The InfluxDB and JVM reporters send their metrics to the InfluxDB of this machine (database
 * "metrics", which .ci/run creates) at the configured frequency.
 */
public class InfluxdbMetricsTest {

    @BeforeClass
    public static void configure() {
        // Set in @BeforeClass, before the test writes anything, so the metrics are set up with
        // these reporters and this frequency.
        System.setProperty(Metrics.METRICS_REPORTER_PARAM, "influxdb, jvm");
        System.setProperty(Metrics.METRICS_FREQ_PARAM, "1s");
    }

    @Test
    public void metricsReachInfluxdb() throws Exception {
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        MetricsTest.write(new LocalRdszContextResolver(stream));
        long end = System.currentTimeMillis() + 30000;
        String measurements = "";
        // Polls every 500 ms for up to 30 s; the assertion message shows the last measurement list
        // seen.
        while (!(measurements.contains(stream.id() + ".compress-time") && measurements.contains("heap.used"))) {
            assertTrue(measurements, System.currentTimeMillis() < end);
            Thread.sleep(500);
            measurements = query("SHOW MEASUREMENTS");
        }
    }

    private static String query(String q) throws Exception {
        URL u = new URL("http://127.0.0.1:8086/query?db=metrics&q=" + URLEncoder.encode(q, "UTF-8"));
        try (InputStream in = u.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole response body; an empty body yields
            // "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
