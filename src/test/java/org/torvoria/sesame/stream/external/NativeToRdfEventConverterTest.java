/*
 * Tests a converter that fills a Turtle template from key/value native events and emits RDF events
 * in RDSZ form. init reads the stream number, the template and the value mappings from properties
 * prefixed by a stream name. process converts a batch and hands each result to the consumer given
 * to the constructor. The output is parsed back with the converter's own context resolver.
 */
package org.torvoria.sesame.stream.external;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.external.NativeEvent;
import org.torvoria.sesame.rdf.rdsz.RdszParser;

/**
 * Native key/value events turned into RDSZ events from a Turtle template.
 */
public class NativeToRdfEventConverterTest {

    /**
     * $uri builds the subject from the sensor key, $double writes the value key scaled through the
     * unit mapping, $value swaps the unit key for its mapped URI, and $timestamp writes the event
     * time.
     */
    private static final String TEMPLATE = "@prefix ex: <http://example.org/> .\n"
            + " $uri(?sensor, ex) ex:temperature $double(?value, ?unit) ; ex:unit $value(?unit) ; ex:at $timestamp .";

    @Test
    public void batchGivesOneEventPerNativeEvent() throws Exception {
        List<Event<?>> out = new ArrayList<>();
        NativeToRdfEventConverter c = new NativeToRdfEventConverter(out::add);
        c.init("sensors", config(TEMPLATE));
        // 2150 with unit cC is scaled by the 0.01 factor of the cC mapping to 21.5, while 30 with
        // unit C has no factor and comes out as 30.0; both units map to ex:celsius.
        c.process(Arrays.asList(event(1000L, "s1", 2150, "cC"), event(2000L, "s2", 30, "C")));

        assertEquals(2, out.size());
        assertEvent(out.get(0), c, 1000L, "ex:s1 ex:temperature \"21.5\"^^xsd:double ; ex:unit ex:celsius .");
        assertEvent(out.get(1), c, 2000L, "ex:s2 ex:temperature \"30.0\"^^xsd:double ; ex:unit ex:celsius .");
    }

    @Test
    public void eventIdIsWrittenAsTheEventUri() throws Exception {
        List<Event<?>> out = new ArrayList<>();
        NativeToRdfEventConverter c = new NativeToRdfEventConverter(out::add);
        // The $eventId function and the key URI with type=eventId must both resolve to the event's
        // own URI, so exactly two triples have it as object.
        c.init("sensors", config("@prefix ex: <http://example.org/> .\n $uri(?sensor, ex) ex:event $eventId ; ex:old <"
                + NativeToRdfEventConverter.KEY_URI_PREFIX + "sensor?type=eventId> ."));
        c.process(Arrays.asList(event(1000L, "s1", 20, "C")));

        Model m = RdszParser.parse(new StringReader(((RdfEvent) out.get(0)).data()), "", c.getRdszContextResolver());
        assertEquals(2, m.filter(null, null, ValueFactoryImpl.getInstance().createURI(out.get(0).id().uri())).size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTemplateFunctionIsRefused() {
        // An unknown function such as $celsius is refused at init, before any event is processed.
        new NativeToRdfEventConverter(e -> { }).init("sensors", config(" $celsius(?value) a <http://example.org/T> ."));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void frozenKeyCannotBeOverwritten() {
        // Adding a new key works, but replacing the value key set at construction throws.
        NativeEvent e = event(1000L, "s1", 20, "C");
        e.put("extra", 1);
        e.put("value", 21);
    }

    private static Properties config(String template) {
        Properties p = new Properties();
        // The stream number 77 becomes the local id of each output event's stream.
        p.setProperty("sensors.stream", "77");
        p.setProperty("sensors.model", template);
        p.setProperty("sensors.mappings", "unit");
        p.setProperty("unit.mappings", "C: http://example.org/celsius, cC: 0.01 http://example.org/celsius");
        return p;
    }

    private static NativeEvent event(long timestamp, String sensor, int value, String unit) {
        Map<String, Object> m = new HashMap<>();
        m.put("sensor", sensor);
        m.put("value", value);
        m.put("unit", unit);
        return new NativeEvent(timestamp, m);
    }

    /**
     * The ex:at triple is checked by its time in milliseconds and then removed, so the other
     * triples can be compared with plain Turtle whatever form the timestamp literal takes.
     */
    private static void assertEvent(Event<?> e, NativeToRdfEventConverter c, long timestamp, String triples) throws Exception {
        RdfEvent r = (RdfEvent) e;
        assertEquals(77L, r.streamId().localId());
        assertEquals(timestamp, r.timestamp());
        Model m = RdszParser.parse(new StringReader(r.data()), "", c.getRdszContextResolver());
        Model at = m.filter(null, ValueFactoryImpl.getInstance().createURI("http://example.org/at"), null);
        assertEquals(timestamp, ((Literal) at.objectValue()).calendarValue().toGregorianCalendar().getTimeInMillis());
        m.removeAll(at);
        assertEquals(Rio.parse(new StringReader("@prefix ex: <http://example.org/> . @prefix xsd: <http://www.w3.org/2001/XMLSchema#> . " + triples), "", RDFFormat.TURTLE), m);
    }
}
