/*
 * Runs SparqlQueryExecutor over a Redis rolling buffer that a WindowHandler fills, the way the
 * windowing and query bolts use them. put encodes Turtle triples as RDSZ with the input stream's
 * context cache and hands them to the window with a timestamp. execute(in, step) queries what the
 * window holds at that step and returns an RDSZ event of the output stream, which decode reads
 * with the output cache. The executor and the window handler each build a RedisRollingBuffer with
 * the same component id and 10000L, so they share the Redis data; the first test shows an event 5
 * s before a step included and one 20 s before left out. Other tests add static feeds or a
 * repository to join.
 */
package org.torvoria.sesame.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import info.aduna.iteration.Iterations;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.id.ComponentType;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.StreamDesc;
import org.torvoria.fwk.stream.WindowHandler;
import org.torvoria.fwk.time.TimeReference;
import org.torvoria.redis.rdf.rdsz.RedisRdszContextCache;
import org.torvoria.redis.rdf.rdsz.RedisRollingBuffer;
import org.torvoria.sesame.rdf.RepositoryFactory;
import org.torvoria.sesame.rdf.RepositoryFactory.RepositoryDescriptor;
import org.torvoria.sesame.rdf.RepositoryFactory.RepositoryType;
import org.torvoria.sesame.rdf.feed.RdfDocumentFeed;
import org.torvoria.sesame.rdf.feed.StaticDataFeed;
import org.torvoria.sesame.rdf.rdsz.RdszParser;
import org.torvoria.sesame.rdf.rdsz.RdszWriter;

/**
 * The continuous query over a window filled in Redis, as the windowing and query bolts run it.
 */
public class SparqlQueryExecutorTest {

    /**
     * The f: prefix names the time functions that the queries call.
     */
    private static final String EX = "PREFIX ex: <http://example.org/> PREFIX f: <http://www.waves-rsp.org/sparql/functions/> ";
    /**
     * Step time in ms; event timestamps are set relative to it.
     */
    private static final long STEP = 1000000L;

    /**
     * JUnit builds a new instance for each test, so each test gets new streams and its own Redis
     * buffer and contexts.
     */
    private final WavesId in = ObjectIdFactory.newId(IdType.Stream);
    private final WavesId out = ObjectIdFactory.newId(IdType.Stream);
    private final RdszContextResolver inResolver = new RedisRdszContextCache(in);
    private final RdszContextResolver outResolver = new RedisRdszContextCache(out);
    /**
     * Same component id as the buffer built in executor, so the handler writes where the executor
     * reads.
     */
    private final WindowHandler window = new WindowHandler(new RedisRollingBuffer(
            ObjectIdFactory.newComponentId(ComponentType.RollingBuffer, ObjectIdFactory.newId(IdType.Filter, out), in), 10000L));

    @Test
    public void stepGivesQueryResultOverItsWindowOnly() throws Exception {
        SparqlQueryExecutor q = executor(EX + "CONSTRUCT { ?s ex:alert ?t } WHERE { ?s ex:temperature ?t FILTER(?t > 30) }",
                Collections.emptyList(), null);
        // At STEP the window keeps the events at STEP - 5000 and STEP but not STEP - 20000; 25
        // fails the filter, so only s2 and s4 alert.
        put("ex:s1 ex:temperature 25 . ex:s2 ex:temperature 31 .", STEP - 5000);
        put("ex:s3 ex:temperature 35 .", STEP - 20000);
        put("ex:s4 ex:temperature 40 .", STEP);

        assertEquals(turtle("ex:s2 ex:alert 31 . ex:s4 ex:alert 40 ."), decode(q.execute(in, STEP)));
        // 60 s later the window holds nothing and execute returns null.
        assertNull(q.execute(in, STEP + 60000));
        q.shutdown();
    }

    @Test
    public void timeFunctionsAreCallable() throws Exception {
        SparqlQueryExecutor q = executor(EX + "CONSTRUCT { ?s ex:ms ?ms ; ex:later ?later ; ex:now ?now } WHERE { ?s ex:at ?t "
                + "BIND(f:millis(?t) AS ?ms) BIND(f:dtadjust(?t, \"PT2H\") AS ?later) BIND(f:now() AS ?now) }",
                Collections.emptyList(), null);
        // One second after the epoch: millis gives 1000, and adding PT2H gives 7200000 + 1000 =
        // 7201000.
        put("ex:e ex:at \"1970-01-01T00:00:01Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime> .", STEP - 1000);

        // now() must lie between these two reads of the simulated clock.
        long before = TimeReference.millis();
        Model m = decode(q.execute(in, STEP));
        long after = TimeReference.millis();
        q.shutdown();

        assertEquals(1000L, literal(m, "ms").longValue());
        assertEquals(7201000L, literal(m, "later").calendarValue().toGregorianCalendar().getTimeInMillis());
        long now = literal(m, "now").calendarValue().toGregorianCalendar().getTimeInMillis();
        assertTrue(before <= now && now <= after);
    }

    @Test
    public void staticFeedJoinsWindowDataAtEveryStep() throws Exception {
        File doc = File.createTempFile("feed", ".ttl");
        Files.write(doc.toPath(), "<http://example.org/s2> <http://example.org/room> \"kitchen\" .".getBytes("UTF-8"));
        StaticDataFeed feed = new RdfDocumentFeed("rooms", doc.toURI().toString(), 0);
        SparqlQueryExecutor q = executor(EX + "CONSTRUCT { ?s ex:alertIn ?r } WHERE { ?s ex:temperature ?t ; ex:room ?r }",
                Arrays.asList(feed), null);
        put("ex:s1 ex:temperature 25 . ex:s2 ex:temperature 31 .", STEP - 1000);

        Model expected = turtle("ex:s2 ex:alertIn \"kitchen\" .");
        assertEquals(expected, decode(q.execute(in, STEP)));
        // The feed is read once; later steps keep its data.
        assertEquals(expected, decode(q.execute(in, STEP + 1000)));
        q.shutdown();
    }

    @Test
    public void feedServedWithoutLastModifiedIsReadAgain() throws Exception {
        // An array, so the handler lambda serves whatever document is current.
        String[] doc = { "ex:s2 ex:room \"kitchen\" ." };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the current document with no Last-Modified header.
        server.createContext("/rooms", x -> {
            byte[] b = ("@prefix ex: <http://example.org/> . " + doc[0]).getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "text/turtle");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
        try {
            StaticDataFeed feed = new RdfDocumentFeed("rooms", "http://127.0.0.1:" + server.getAddress().getPort() + "/rooms", 1);
            assertEquals(turtle(doc[0]), feed.getData(0));
            doc[0] = "ex:s2 ex:room \"hall\" .";
            // The changed document is returned, which shows the feed fetched it again.
            assertEquals(turtle(doc[0]), feed.getData(System.currentTimeMillis()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storeDataJoinsWindowAndStoreKeepsItsOwnOnly() throws Exception {
        // A Sesame repository on a sail: URL for a new folder.
        RepositoryDescriptor desc = new RepositoryDescriptor(RepositoryType.Sesame,
                "sail:" + Files.createTempDirectory("store").toUri());
        Model own = turtle("ex:pump7 ex:owner \"Ada\" ; ex:pressure 40 . ex:pump9 ex:owner \"Bob\" .");
        Repository store = RepositoryFactory.getRepository(desc);
        RepositoryConnection cnx = store.getConnection();
        cnx.add(own);
        cnx.close();
        // Shut down before the executor opens the same location.
        store.shutDown();

        SparqlQueryExecutor q = executor(EX + "CONSTRUCT { ?p ex:ownedBy ?o ; ex:reads ?v } WHERE { ?p ex:pressure ?v ; ex:owner ?o FILTER(?v > 10) }",
                Collections.emptyList(), desc);
        // pump8 fails FILTER(?v > 10); pump7 and pump9 take their owners from the store.
        put("ex:pump7 ex:pressure 40 . ex:pump8 ex:pressure 9 . ex:pump9 ex:pressure 22 .", STEP - 1000);
        assertEquals(turtle("ex:pump7 ex:ownedBy \"Ada\" ; ex:reads 40 . ex:pump9 ex:ownedBy \"Bob\" ; ex:reads 22 ."),
                decode(q.execute(in, STEP)));
        q.shutdown();

        // Reopened after the executor shuts down: only the store's own triples are there, so
        // window data did not go into it.
        store = RepositoryFactory.getRepository(desc);
        cnx = store.getConnection();
        assertEquals(own, Iterations.addAll(cnx.getStatements(null, null, null, false), new LinkedHashModel()));
        cnx.close();
        store.shutDown();
    }

    private SparqlQueryExecutor executor(String query, Collection<StaticDataFeed> feeds, RepositoryDescriptor store) {
        SparqlQueryExecutor q = new SparqlQueryExecutor(out, store, query,
                Arrays.asList(new StreamDesc(in, new RedisRollingBuffer(
                        ObjectIdFactory.newComponentId(ComponentType.RollingBuffer, ObjectIdFactory.newId(IdType.Filter, out), in), 10000L),
                        inResolver)),
                outResolver, feeds);
        q.init();
        // The window handler is initialized after the executor, on each call.
        window.init(null);
        return q;
    }

    private void put(String triples, long timestamp) throws Exception {
        StringWriter w = new StringWriter();
        Rio.write(turtle(triples), new RdszWriter(w, inResolver));
        // The event's timestamp and its processing time are both the given timestamp.
        window.process(new RdfEvent(ObjectIdFactory.newId(IdType.Event, in), in, timestamp, RdfFormat.RDSZ, w.toString()), timestamp);
    }

    private Model decode(Object event) throws Exception {
        RdfEvent e = (RdfEvent) event;
        assertEquals(out, e.streamId());
        assertEquals(RdfFormat.RDSZ, e.format());
        // Decoded with the output cache that the executor encoded with.
        return RdszParser.parse(new StringReader(e.data()), "", outResolver);
    }

    private static Model turtle(String triples) throws Exception {
        return Rio.parse(new StringReader("@prefix ex: <http://example.org/> . " + triples), "", RDFFormat.TURTLE);
    }

    private static Literal literal(Model m, String property) {
        URI p = ValueFactoryImpl.getInstance().createURI("http://example.org/" + property);
        // objectValue reads the object of the matching statement, cast to Literal.
        return (Literal) m.filter(null, p, null).objectValue();
    }
}
