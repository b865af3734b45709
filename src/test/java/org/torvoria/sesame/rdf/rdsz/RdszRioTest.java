package org.torvoria.sesame.rdf.rdsz;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.LocalRdszContextResolver;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.redis.rdf.rdsz.RedisRdszContextCache;

/**
 * RDSZ written and read through Rio's registered format.
 */
public class RdszRioTest {

    // With the rdf prefix known, a language literal still keeps its language.
    private static final String DOC = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> . "
            + "@prefix ex: <http://example.org/> . ex:a ex:name \"A\" ; ex:lang \"fr\"@fr ; "
            + "ex:size 12 ; ex:next ex:b . ex:b ex:name \"B\" ; ex:size 3.5 ; ex:on true ; ex:next [ ex:name \"C\" ] .";

    @Test
    public void localResolverReadsBackWhatItWrote() throws Exception {
        LocalRdszContextResolver resolver = new LocalRdszContextResolver();
        Model doc = turtle(DOC);
        assertEquals(doc, read(write(doc, resolver, false), resolver));
        // The second document reuses the context: its bindings travel, GZip-compressed.
        byte[] second = write(doc, resolver, true);
        assertEquals(0x8b1f, (second[0] & 0xff) | ((second[1] & 0xff) << 8));
        assertEquals(doc, read(second, resolver));
    }

    @Test(expected = RDFParseException.class)
    public void oneBindingTooManyIsRefused() throws Exception {
        LocalRdszContextResolver resolver = new LocalRdszContextResolver();
        Model doc = turtle(DOC);
        write(doc, resolver, false);
        byte[] second = write(doc, resolver, false);
        byte[] extra = Arrays.copyOf(second, second.length + 2);
        extra[second.length] = 'x';
        extra[second.length + 1] = 2;
        read(extra, resolver);
    }

    @Test
    public void reusedContextKeepsItsOwnPrefixes() throws Exception {
        LocalRdszContextResolver resolver = new LocalRdszContextResolver();
        write(turtle("@prefix ex: <http://example.org/> . ex:a ex:next ex:b ."), resolver, false);
        Model other = turtle("@prefix e: <http://example.org/> . e:c e:next e:d .");
        assertEquals(other, read(write(other, resolver, false), resolver));
    }

    @Test
    public void redisContextsReachAnotherResolverOfTheStream() throws Exception {
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        RdszContextResolver sender = new RedisRdszContextCache(stream);
        RdszContextResolver receiver = new RedisRdszContextCache(stream, (String) null, -1, true);
        sender.init(null);
        receiver.init(null);
        Model doc = turtle(DOC);
        Model other = turtle("@prefix ex: <http://example.org/> . ex:x ex:name \"X\" .");
        byte[] data = write(doc, sender, false);
        assertEquals(doc, read(data, receiver));
        String key = new String(data, "UTF-8").substring(0, new String(data, "UTF-8").indexOf('\u0002'));
        assertEquals(sender.getById(key).getRefBindings(), receiver.getById(key).getRefBindings());
        assertEquals(other, read(write(other, sender, false), receiver));
    }

    private static byte[] write(Model m, RdszContextResolver resolver, boolean compress) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RDFWriter w = Rio.createWriter(RdszWriter.RDSZ, out);
        w.getWriterConfig().set(RdszWriter.RDSZ_CONTEXT_RESOLVER, resolver);
        w.getWriterConfig().set(RdszWriter.COMPRESS_RDSZ_STREAM, compress);
        Rio.write(m, w);
        return out.toByteArray();
    }

    private static Model read(byte[] data, RdszContextResolver resolver) throws Exception {
        RDFParser p = Rio.createParser(RdszParser.RDSZ);
        ParserConfig cfg = new ParserConfig();
        cfg.set(RdszParser.RDSZ_CONTEXT_RESOLVER, resolver);
        p.setParserConfig(cfg);
        Model m = new LinkedHashModel();
        p.setRDFHandler(new StatementCollector(m));
        p.parse(new ByteArrayInputStream(data), "");
        return m;
    }

    private static Model turtle(String doc) throws Exception {
        return Rio.parse(new StringReader(doc), "", RDFFormat.TURTLE);
    }
}
