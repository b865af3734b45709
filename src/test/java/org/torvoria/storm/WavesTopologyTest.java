/*
 * Runs a windowed SPARQL filter end to end through a local Storm topology. configure starts Kafka,
 * writes two Turtle event files, and writes a properties file that defines two filters, each
 * reading one input stream and writing one output stream. The waves.configuration system property
 * points to that file, and the tests then resolve each filter's streams through WavesTopology. One
 * filter is fed and read through Kafka topics, the other through files. Each test polls an output
 * file until it holds the expected alerts.
 */
package org.torvoria.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.storm.LocalCluster;
import org.apache.storm.task.TopologyContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.KafkaServers;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.kafka.rdf.KafkaConfig;
import org.torvoria.kafka.rdf.KafkaFileRdfProducer;
import org.torvoria.kafka.rdf.KafkaRdfConsumer;
import org.torvoria.redis.rdf.rdsz.RedisRdszContextCache;
import org.torvoria.sesame.stream.RdfFileEventParser;
import org.torvoria.storm.rdf.sesame.RdfSpout;

/**
 * The filter program: events of an input stream through the whole Storm topology to its output
 * stream, with Kafka topics or with files.
 */
public class WavesTopologyTest {

    private static final String EVENT_1 = "@prefix ex: <http://example.org/> . ex:s1 ex:temperature 25 . ex:s2 ex:temperature 31 .";
    private static final String EVENT_2 = "@prefix ex: <http://example.org/> . ex:s3 ex:temperature 35 .";
    /**
     * Only s2 (31) and s3 (35) pass FILTER ?t > 30 and s1 (25) is dropped; s2 and s3 come from
     * different files, so both must fall in one 60 s window.
     */
    private static final String RESULT = "@prefix ex: <http://example.org/> . ex:s2 ex:alert 31 . ex:s3 ex:alert 35 .";

    private static File dir;
    private static long base;

    @BeforeClass
    public static void configure() throws Exception {
        KafkaServers.start();
        dir = Files.createTempDirectory("topology").toFile();
        File in = new File(dir, "in");
        in.mkdir();
        Files.write(new File(in, "1.ttl").toPath(), EVENT_1.getBytes("UTF-8"));
        Files.write(new File(in, "2.ttl").toPath(), EVENT_2.getBytes("UTF-8"));

        // Fresh stream numbers, so that no window of an earlier run is read back from Redis.
        base = 36 * 36 * (1 + new Random().nextInt(1000));
        StringBuilder cfg = new StringBuilder();
        // base is a multiple of 36*36, so in base 36 the two filter numbers end in 01 and 02; a
        // draw of 0 gives base 1296, written 100, and filters F-101 and F-102.
        for (long filter : new long[] { base + 1, base + 2 }) {
            String f = "F-" + Long.toString(filter, 36);
            // Each filter's input stream gets its number plus 100 as id, and its output stream
            // gets the filter number itself.
            cfg.append(f).append(".consumesStream = item").append(filter).append('\n')
               .append("item").append(filter).append(".stream = in").append(filter).append('\n')
               .append("in").append(filter).append(".id = ").append(filter + 100).append('\n')
               .append(f).append(".producesStream = out").append(filter).append('\n')
               .append("out").append(filter).append(".id = ").append(filter).append('\n')
               .append(f).append(".window = 60s\n")
               .append(f).append(".step = 2s\n")
               .append(f).append(".query = PREFIX ex: <http://example.org/> CONSTRUCT { ?s ex:alert ?t } ")
               .append("WHERE { ?s ex:temperature ?t FILTER(?t > 30) }\n");
        }
        // The second filter reads and writes files.
        String in2 = Long.toString(base + 102, 36), f2 = Long.toString(base + 2, 36);
        // These keys name the filter and its input stream in base 36; in2 is base+102 because the
        // second filter's input id is base+2 plus 100.
        cfg.append("QIn-").append(f2).append("_S-").append(in2).append(".inputFolder = ").append(in.getPath()).append('\n')
           .append("QIn-").append(f2).append("_S-").append(in2).append(".inputPattern = *.ttl\n")
           .append("QIn-").append(f2).append("_S-").append(in2).append(".eventRate = 1s\n")
           .append("QOut-").append(f2).append(".outputFile = ").append(new File(dir, "out.ttl").getPath()).append('\n');
        File config = new File(dir, "waves.properties");
        Files.write(config.toPath(), cfg.toString().getBytes("UTF-8"));
        System.setProperty("waves.configuration", config.getPath());
    }

    @Test
    public void kafkaEventsGiveQueryResults() throws Exception {
        WavesId filter = WavesTopology.parseFilterId("F-" + Long.toString(base + 1, 36));
        WavesId in = WavesTopology.getInputStreams(filter).iterator().next();
        WavesId out = WavesTopology.getOutputStream(filter);

        Properties props = new Properties();
        props.setProperty(in.id() + ".kafka.inputFolder", new File(dir, "in").getPath());
        props.setProperty(in.id() + ".kafka.inputPattern", "*.ttl");
        props.setProperty(in.id() + ".kafka.eventRate", "0");
        props.setProperty(KafkaConfig.BOOTSTRAP_SERVERS, KafkaServers.bootstrapServers);
        new KafkaFileRdfProducer(in, new RedisRdszContextCache(in), props).start();

        File result = new File(dir, "kafka-out.ttl");
        Properties consumer = new Properties();
        consumer.setProperty(KafkaConfig.BOOTSTRAP_SERVERS, KafkaServers.bootstrapServers);
        // earliest makes the consumer read output records that were written before its
        // subscription took effect, so early results are not skipped.
        consumer.setProperty("auto.offset.reset", "earliest");
        consumer.setProperty(out.id() + ".kafka.outputFile", result.getPath());
        KafkaRdfConsumer c = new KafkaRdfConsumer(out, "test", RdfFormat.Turtle,
                new RedisRdszContextCache(out, (String) null, -1, true), consumer);
        c.start();

        // The producer and consumer are started first; the finally block stops the consumer and
        // the cluster even when the wait fails.
        LocalCluster cluster = WavesTopology.buildTopology(filter).submit();
        try {
            assertResult(result);
        } finally {
            c.shutdown();
            cluster.shutdown();
        }
    }

    @Test
    public void fileEventsGiveQueryResults() throws Exception {
        WavesId filter = WavesTopology.parseFilterId("F-" + Long.toString(base + 2, 36));
        // The QIn and QOut keys written in configure make this filter read the in folder and write
        // out.ttl, with no Kafka involved.
        LocalCluster cluster = WavesTopology.buildTopology(filter).submit();
        try {
            assertResult(new File(dir, "out.ttl"));
        } finally {
            cluster.shutdown();
        }
    }

    @Test
    public void fileSpoutWithoutRdszOpensAndCloses() {
        Map<String, Object> conf = new HashMap<>();
        conf.put("in.inputFolder", new File(dir, "in").getPath());
        conf.put("in.inputPattern", "*.ttl");
        conf.put("in.eventRate", "1s");
        // The conf keys carry the in. prefix and the context maps task 1 to component in; the test
        // passes as long as open and close do not throw.
        RdfSpout spout = new RdfSpout(ObjectIdFactory.newId(IdType.Stream), RdfFileEventParser.OutputFormat.Text);
        spout.open(conf, new TopologyContext(null, conf, Collections.singletonMap(1, "in"), null, null, null, null, null,
                1, null, null, null, null, null, null, null), null);
        spout.close();
    }

    private static void assertResult(File f) throws Exception {
        Model expected = Rio.parse(new StringReader(RESULT), "", RDFFormat.TURTLE);
        // Polls every 500 ms for up to 120 s until the file parses to the expected model; a
        // missing or half-written file fails to parse, which resets m and keeps the loop waiting.
        long end = System.currentTimeMillis() + 120000;
        Model m = null;
        while (m == null || !m.equals(expected)) {
            assertTrue("no result in " + f, System.currentTimeMillis() < end);
            Thread.sleep(500);
            try {
                m = Rio.parse(new FileReader(f), "", RDFFormat.TURTLE);
            } catch (Exception e) {
                m = null;
            }
        }
        assertEquals(expected, m);
    }
}
