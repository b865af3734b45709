/*
 * Runs the file producer and the Kafka consumers end to end against the in-process broker from
 * KafkaServers. Each test publishes the input folder to a new stream, so tests do not see each
 * other's events. The producer writes through a Redis context cache for the stream, and consumers
 * decode with a receiver cache of the same stream, reading from the earliest offset. Consumers log
 * events to a Turtle file, store them in a Sesame repository or hand them to a custom handler, and
 * await polls until the expected result shows up.
 */
package org.torvoria.kafka.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.sail.memory.MemoryStore;
import org.torvoria.KafkaServers;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.EventHandler;
import org.torvoria.redis.rdf.rdsz.RedisRdszContextCache;

/**
 * Publishing RDF files to a stream, logging a stream and storing a stream, through a Kafka broker
 * and the RDSZ contexts in Redis.
 */
public class KafkaStreamToolsTest {

    /**
     * Holds a.ttl with two triples, b.ttl with one and a non-RDF text file; the expected results
     * count only the three Turtle triples.
     */
    private static File input;

    @BeforeClass
    public static void startKafka() throws Exception {
        KafkaServers.start();
        input = Files.createTempDirectory("in").toFile();
        Files.write(new File(input, "a.ttl").toPath(),
                "@prefix ex: <http://example.org/> . ex:a ex:p \"one\" ; ex:q 1 .".getBytes("UTF-8"));
        Files.write(new File(input, "b.ttl").toPath(),
                "@prefix ex: <http://example.org/> . ex:b ex:p \"two\" .".getBytes("UTF-8"));
        Files.write(new File(input, "skipped.txt").toPath(), "not RDF".getBytes("UTF-8"));
    }

    @Test
    public void publishedFilesAreLoggedAsTurtle() throws Exception {
        assertLogged(publish());
    }

    @Test
    public void javaSerializedEventsAreLoggedAsTurtle() throws Exception {
        // Set for both publishing and logging, and cleared in finally so other tests run with the
        // default setting.
        System.setProperty(KafkaConfig.KAFKA_DISABLE_PROTOBUF_PROP, "true");
        try {
            assertLogged(publish());
        } finally {
            System.clearProperty(KafkaConfig.KAFKA_DISABLE_PROTOBUF_PROP);
        }
    }

    @Test
    public void publishedFilesAreStored() throws Exception {
        WavesId stream = publish();
        File dir = Files.createTempDirectory("store").toFile();
        Properties props = consumerProps(stream);
        // Sends the stream's events to a store named "events", located by a sail: URL on a new
        // folder.
        props.setProperty(stream.id() + ".kafka.rdfStore", "events");
        props.setProperty("events.location", "sail:" + dir.toURI());
        KafkaRdfConsumer consumer = new KafkaRdfConsumer(stream, "store", null, receiver(stream), props);
        consumer.start();

        // The store syncs its file after each commit; a copy is read without its lock.
        File data = new File(dir, "memorystore.data");
        File copy = Files.createTempDirectory("copy").toFile();
        // 3 is the two triples of a.ttl plus the one of b.ttl; storeSize gives 0 or -1 while the
        // file is missing or unreadable, so polling goes on.
        await(() -> storeSize(data, copy) == 3);
        consumer.shutdown();
    }

    @Test
    public void shutdownLetsPolledEventsReachTheHandlerBeforeClosingIt() throws Exception {
        WavesId stream = publish();
        // Gives the producer time to send both events before the consumer starts.
        Thread.sleep(3000);
        AtomicInteger processed = new AtomicInteger();
        AtomicBoolean closed = new AtomicBoolean(), late = new AtomicBoolean();
        KafkaRdfConsumer consumer = new KafkaRdfConsumer(stream, "slow", new EventHandler() {
            @Override
            public void process(Event<?> event) {
                // late turns true only if an event reaches process after the handler's shutdown
                // has run.
                late.compareAndSet(false, closed.get());
                processed.incrementAndGet();
                try {
                    // The 1 s pause keeps later polled events waiting while shutdown is requested.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void shutdown() {
                closed.set(true);
            }
        }, consumerProps(stream));
        consumer.start();
        // Shutdown is requested as soon as the first event has entered process.
        await(() -> processed.get() > 0);
        consumer.shutdown();
        // Both events must be handled, none after closing, and the handler must end closed.
        assertEquals(2, processed.get());
        assertFalse(late.get());
        assertTrue(closed.get());
    }

    /**
     * An unknown storeType makes the constructor throw IllegalArgumentException, so no consumer is
     * ever started.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownStoreTypeIsRefused() {
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        Properties props = consumerProps(stream);
        props.setProperty(stream.id() + ".kafka.rdfStore", "events");
        props.setProperty("events.storeType", "Oracle");
        props.setProperty("events.location", "sail:");
        new KafkaRdfConsumer(stream, "store", null, receiver(stream), props);
    }

    private WavesId publish() throws Exception {
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        Properties props = new Properties();
        props.setProperty(stream.id() + ".kafka.inputFolder", input.getPath());
        props.setProperty(stream.id() + ".kafka.inputPattern", "*.*");
        props.setProperty(stream.id() + ".kafka.eventRate", "1");
        props.setProperty(KafkaConfig.BOOTSTRAP_SERVERS, KafkaServers.bootstrapServers);
        // client.id names the producer's JMX app-info bean, which is checked below.
        props.setProperty("client.id", "publisher-" + stream.id());
        KafkaFileRdfProducer producer = new KafkaFileRdfProducer(stream, new RedisRdszContextCache(stream), props);
        // A Kafka setting given with the stream settings reaches the producer.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                new ObjectName("kafka.producer:type=app-info,id=publisher-" + stream.id())));
        producer.start();
        return stream;
    }

    private void assertLogged(WavesId stream) throws Exception {
        File out = File.createTempFile("log", ".ttl");
        Properties props = consumerProps(stream);
        props.setProperty(stream.id() + ".kafka.outputFile", out.getPath());
        KafkaRdfConsumer consumer = new KafkaRdfConsumer(stream, "log", RdfFormat.Turtle, receiver(stream), props);
        consumer.start();
        // Waits until the log holds "two", the literal from b.ttl.
        await(() -> out.length() > 0 && new String(readAll(out)).contains("two"));
        consumer.shutdown();

        // Parsed models are compared, so statement order and prefixes in the log do not matter.
        Model m = Rio.parse(new FileReader(out), "", RDFFormat.TURTLE);
        Model expected = Rio.parse(new FileReader(new File(input, "a.ttl")), "", RDFFormat.TURTLE);
        expected.addAll(Rio.parse(new FileReader(new File(input, "b.ttl")), "", RDFFormat.TURTLE));
        assertEquals(expected, m);
        // The log also marks events with a comment line that names the stream.
        assertTrue(new String(readAll(out)).contains("# Output Waves event: " + stream.id()));
    }

    private static Properties consumerProps(WavesId stream) {
        Properties props = new Properties();
        props.setProperty(KafkaConfig.BOOTSTRAP_SERVERS, KafkaServers.bootstrapServers);
        // earliest lets a consumer started after publishing still read the events already in the
        // topic.
        props.setProperty("auto.offset.reset", "earliest");
        return props;
    }

    private static RedisRdszContextCache receiver(WavesId stream) {
        // The receiver form of the cache for this stream, used by consumers to decode RDSZ data.
        return new RedisRdszContextCache(stream, (String) null, -1, true);
    }

    private static int storeSize(File data, File copy) {
        try {
            if (!data.exists())
                return 0;
            // The copy is replaced on each poll, so the latest synced state is read.
            Files.copy(data.toPath(), new File(copy, data.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // A MemoryStore on the copy folder loads the copied memorystore.data file.
            SailRepository r = new SailRepository(new MemoryStore(copy));
            r.initialize();
            RepositoryConnection c = r.getConnection();
            int n = (int) c.size();
            c.close();
            r.shutDown();
            return n;
        } catch (Exception e) {
            // -1 for a file that is partly written or cannot be read; await then tries again.
            return -1;
        }
    }

    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            // An empty array on a read failure just leaves the await condition false.
            return new byte[0];
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 60 s, polling every 200 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
