/*
 * Redirects System.out to a buffer while one triple is written as RDSZ twice, once with a context
 * resolver tied to a new stream and once with a resolver without one. It then calls
 * Metrics.report() and checks the printed text for the timers named after the stream id and after
 * RdszWriter, for a count of one and for the jvm heap gauge. write is also used by
 * InfluxdbMetricsTest.
 */
package org.torvoria.fwk.metrics;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.LocalRdszContextResolver;
import org.torvoria.sesame.rdf.rdsz.RdszWriter;

/**
 * With the jvm metrics alone, report() prints them and the timers of RDSZ writing to the console.
 */
public class MetricsTest {

    @BeforeClass
    public static void configure() {
        System.setProperty(Metrics.METRICS_REPORTER_PARAM, "jvm");
    }

    @Test
    public void reportPrintsRdszWriteTimers() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, and UTF-8 to match the decoding of the buffer below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        try {
            write(new LocalRdszContextResolver(stream));
            write(new LocalRdszContextResolver());
            Metrics.report();
        } finally {
            // Restored in finally so that, even on failure, later output does not go into the
            // buffer.
            System.setOut(stdout);
        }
        String report = buf.toString("UTF-8");
        assertTrue(report, report.contains(stream.id() + ".compress-time"));
        assertTrue(report, report.contains(stream.id() + ".output-time"));
        assertTrue(report, report.contains("RdszWriter.compress-time"));
        // At least one timer must have seen exactly one write.
        assertTrue(report, report.contains("count = 1"));
        assertTrue(report, report.contains("heap.used"));
    }

    static void write(LocalRdszContextResolver resolver) throws Exception {
        // Parses one Turtle triple and writes it as RDSZ into a discarded StringWriter; only the
        // writer's timers matter.
        Rio.write(Rio.parse(new StringReader("<http://example.org/a> <http://example.org/p> 1 ."), "", RDFFormat.TURTLE),
                new RdszWriter(new StringWriter(), resolver));
    }
}
