/*
 * Checks Configuration against a Turtle file named by a system property, a properties file and a
 * missing file. The @BeforeClass step writes TURTLE to a temporary file and sets its file URL
 * before any test reads the default configuration. The first test reads settings derived from the
 * Turtle data, shows a system property overriding a file value, and resolves a filter's streams
 * through WavesTopology from the same settings.
 */
package org.torvoria.fwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.sesame.RdfConfiguration;
import org.torvoria.storm.WavesTopology;

/**
 * The Waves configuration, from a Turtle document (here given as a file URL) or a properties file.
 */
public class ConfigurationTest {

    /**
     * One installation with its Redis host and clock, and a filter "F-1" that consumes two stream
     * items and produces one stream; the input streams have ids 2 and 3, the output stream id 1.
     */
    private static final String TURTLE = "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
            + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
            + "@prefix w: <http://www.waves-rsp.org/configuration#> .\n"
            + "@prefix : <http://example.org/cfg#> .\n"
            + ":inst rdfs:label \"installation\" ; w:redisHost \"127.0.0.1:6379\" ;\n"
            + "  w:clock [ w:acceleration \"4\" ; w:duration \"PT1H30M\"^^xsd:duration ] .\n"
            + ":filter rdfs:label \"F-1\" ; w:consumesStream :item1, :item2 ; w:producesStream :out ;\n"
            + "  w:window \"PT30S\"^^xsd:duration .\n"
            + ":item1 rdfs:label \"item1\" ; w:stream :s1 .\n"
            + ":item2 rdfs:label \"item2\" ; w:stream :s2 .\n"
            + ":s1 rdfs:label \"stream:one\" ; w:id \"2\" .\n"
            + ":s2 rdfs:label \"stream:two\" ; w:id \"3\" .\n"
            + ":out rdfs:label \"stream:out\" ; w:id \"1\" .\n";

    @BeforeClass
    public static void configure() throws Exception {
        File f = File.createTempFile("waves", ".ttl");
        Files.write(f.toPath(), TURTLE.getBytes("UTF-8"));
        System.setProperty(Configuration.CONFIGURATION_PROP, f.toURI().toString());
    }

    @Test
    public void turtleConfigurationGivesSettings() {
        assertTrue(Configuration.getDefault() instanceof RdfConfiguration);
        assertEquals("127.0.0.1:6379", Configuration.getValue("redis.host"));
        assertEquals("4", Configuration.getValue("clock.acceleration.factor"));
        // PT1H30M is 90 minutes, read as 90 × 60 = 5400 seconds.
        assertEquals("5400", Configuration.getValue("clock.actual.duration"));
        // Compared as sets, so the order of the comma-joined item names does not matter.
        assertEquals(new HashSet<>(Arrays.asList("item1", "item2")),
                new HashSet<>(Arrays.asList(Configuration.getValue("F-1.consumesStream").split(","))));
        // PT30S is read as 30 seconds.
        assertEquals("30", Configuration.getValue("F-1.window"));
        // A system property with the same key wins over the file; it is cleared in finally so no
        // later code sees the override.
        System.setProperty("F-1.window", "10");
        try {
            assertEquals("10", Configuration.getValue("F-1.window"));
        } finally {
            System.clearProperty("F-1.window");
        }

        WavesId filter = WavesTopology.parseFilterId("F-1");
        assertEquals(1L, WavesTopology.getOutputStream(filter).localId());
        long sum = 0;
        for (WavesId s : WavesTopology.getInputStreams(filter))
            sum += s.localId();
        // Input stream ids 2 + 3 give 5, which checks both inputs without depending on their
        // order.
        assertEquals(5L, sum);
    }

    @Test
    public void propertiesFileIsRead() throws Exception {
        File f = File.createTempFile("waves", ".properties");
        Files.write(f.toPath(), "F-1.window = 20s\n".getBytes("UTF-8"));
        // An RdfConfiguration also reads a plain properties file, and "20s" comes back exactly as
        // written.
        Configuration c = new RdfConfiguration();
        c.init(f.getPath(), null);
        assertEquals("20s", c.getProperty("F-1.window"));
    }

    @Test
    public void missingFileLeavesConfigurationEmpty() {
        Configuration c = new Configuration();
        // A path that does not exist leaves the configuration empty instead of failing.
        c.init("no/such/waves.properties", null);
        assertTrue(c.isEmpty());
        assertNull(c.getProperty("F-1.window"));
    }
}
