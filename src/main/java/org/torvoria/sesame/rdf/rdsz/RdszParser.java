package org.torvoria.sesame.rdf.rdsz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.rio.ParseErrorListener;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.Rio;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.ParseErrorLogger;
import org.openrdf.rio.helpers.RDFParserBase;
import org.openrdf.rio.helpers.RioSettingImpl;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.rdf.rdsz.LocalRdszContextResolver;
import org.torvoria.fwk.rdf.rdsz.RdszContext;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.rdf.UriCachingValueFactory;

/**
 * RDSZ parser<br>
 * The parser rebuilds the statements from the RDSZ context identified at the
 * start of the stream and the bindings read from the stream.
 */
public class RdszParser extends RDFParserBase {
    public final static RDFFormat RDSZ = new RDFFormat(RdszContext.RDSZ_FORMAT_NAME, RdszContext.RDSZ_MIME_TYPE,
            Configuration.UTF_8, RdszContext.RDSZ_FILE_EXTENSION, true, false);
    
    public final static RioSetting<RdszContextResolver> RDSZ_CONTEXT_RESOLVER = new
            RioSettingImpl<RdszContextResolver>("org.torvoria.sesame.rdf.rdsz.context-resolver","The RDSZ context resolver, shared between the RDSZ parser and writer on both sides of a RDSZ stream", null);

    protected static final RdszContextResolver defaultResolver = new LocalRdszContextResolver();
    private static final ValueFactory defaultValueFactory = new UriCachingValueFactory(ValueFactoryImpl.getInstance());
    
    static {
        RDFParserRegistry.getInstance().add(new RdszParserFactory());
    }

    public RdszParser() {
        this(defaultValueFactory, null);
    }

    public RdszParser(RdszContextResolver resolver) {
        this(defaultValueFactory, resolver);
    }

    public RdszParser(ValueFactory valueFactory) {
        this(valueFactory, null);
    }
    
    /**
     * Creates a new RdszParser that will use the supplied ValueFactory to create
     * RDF model objects.
     * @param valueFactory The ValueFactory to use for this parser. 
     * @param resolver The RDSZ context resolver, or {@code null} for the default one
     */
    public RdszParser(ValueFactory valueFactory, RdszContextResolver resolver) {
        super(Args.notNull(valueFactory, "valueFactory"));
        if (resolver != null) {
            setRdszContextResolver(resolver);
        }
    }

    @Override
    public RDFFormat getRDFFormat() {
        return RDSZ;
    }

    @Override
    public Collection<RioSetting<?>> getSupportedSettings() {
        return new HashSet<>();
    }

    @Override
    public void parse(InputStream in, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        in = checkCompressedStream(Args.notNull(in, "in"), Configuration.getFileBufferSize());
        parse(new InputStreamReader(in, Configuration.UTF_8), baseURI);
    }

    @Override
    public void parse(Reader reader, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        final BufferedReader in = new BufferedReader(Args.notNull(reader, "reader"), Configuration.getFileBufferSize());
        getRDFHandler().startRDF();
        String l = readTo(in, RdszContext.BINDINGS_SEPARATOR);
        // An empty stream holds no context id, and so no context.
        final RdszContext ctx = (l != null) ? getRdszContextResolver().getById(l) : null;
        if (ctx != null) {
            final List<String> bindings;
            in.mark(4);
            // The initial-bindings marker right after the context id means the reference bindings are used as is
            if (in.read() == RdszContext.INITIAL_BINDINGS_MARKER) {
                bindings = ctx.getRefBindings();
            } else {
                in.reset();
                final int max = ctx.getRefBindings().size();
                bindings = new ArrayList<>(max);
                int n = 0;
                while ((l = readTo(in, RdszContext.BINDINGS_SEPARATOR)) != null) {
                    if (n >= max) { throw new RDFParseException("Too many bindings", n+1, l.length()); }
                    bindings.add(l.isEmpty() ? ctx.getRefBinding(n) : l);
                    ++n;
                }
            }
            final Map<String, String> nsPrefixes = ctx.nsPrefixes;
            for (Map.Entry<String, String> e : nsPrefixes.entrySet()) {
                getRDFHandler().handleNamespace(e.getKey(), e.getValue());
            }
            final String pattern = ctx.getPattern(); 
            for (String p : pattern.split("\n")) {
                final String[] tokens = p.split(" ");
                if (tokens.length != 4) {
                    throw new RDFParseException("Invalid RDSZ pattern: " + p);
                }
                final Statement st = valueFactory.createStatement(
                        parseResource(bindings.get(Integer.parseInt(tokens[0].substring(2))), nsPrefixes),
                        parseUri(tokens[1], nsPrefixes),
                        parseValue(bindings.get(Integer.parseInt(tokens[2].substring(2))), nsPrefixes));
                getRDFHandler().handleStatement(st);
            }
            getRDFHandler().endRDF();
        } else {
            throw new RDFParseException("Context not found: " + l, 0, (l != null) ? l.length() : 0);
        }
    }
    
    /**
     * Get the RDSZ context resolver this parser use to resolve RDSZ Id to RDSZ context
     * @return the configured resolver, or the default one if none is set
     */
    public RdszContextResolver getRdszContextResolver() {
        RdszContextResolver ctx = getParserConfig().get(RDSZ_CONTEXT_RESOLVER);
        if (ctx == null) {
            ctx = defaultResolver;
        }
        return ctx;
    }

    /**
     * Sets the RDSZ context resolver this parser use to resolve RDSZ Id to RDSZ context
     * @param resolver The resolver to set for this parser
     */
    public void setRdszContextResolver(RdszContextResolver resolver) {
        getParserConfig().set(RDSZ_CONTEXT_RESOLVER, Args.notNull(resolver, "resolver"));
    }
    
    /**
     * Parse the RDSZ document contained in an input stream in to model objects.
     * @param in the input stream containing the statements in the given format.
     * @param baseUri the documents base URI. 
     * @return The parsed document as a {@link Model} object. 
     */
    public static Model parse(InputStream in, String baseUri, RdszContextResolver resolver, Resource...contexts)
            throws IOException, RDFParseException
    {
        return parse(in, baseUri, resolver, null, new ParseErrorLogger(), contexts);
    }
    
    /**
     * Parse the RDSZ document contained in an input stream in to model objects.
     * @param in the input stream containing the statements in the given format.
     * @param baseUri the documents base URI. 
     * @param valueFactory a ValueFactory.
     * @return The parsed document as a {@link Model} object. 
     */
    public static Model parse(InputStream in, String baseUri, RdszContextResolver resolver, 
            ValueFactory valueFactory, ParseErrorListener errors, Resource...contexts)
            throws IOException, RDFParseException
    {
        final ParserConfig cfg = new ParserConfig();
        cfg.set(RDSZ_CONTEXT_RESOLVER, Args.notNull(resolver, "resolver"));
        if (valueFactory == null) {
            valueFactory = defaultValueFactory;
        }
        return Rio.parse(Args.notNull(in, "in"), StringUtils.trim(baseUri), RDSZ,
                cfg, valueFactory, errors, contexts);
    }

    /**
     * Parse the RDSZ document contained in a reader in to model objects.
     * @param reader the reader containing the statements in the given format.
     * @param baseUri the documents base URI. 
     * @return The parsed document as a {@link Model} object. 
     */
    public static Model parse(Reader reader, String baseUri, RdszContextResolver resolver, Resource...contexts)
            throws IOException, RDFParseException
    {
        return parse(reader, baseUri, resolver, null, new ParseErrorLogger(), contexts);
    }
    
    /**
     * Parse the RDSZ document contained in a reader in to model objects.
     * @param reader the reader containing the statements in the given format.
     * @param baseUri the documents base URI. 
     * @param valueFactory a ValueFactory.
     * @return The parsed document as a {@link Model} object. 
     */
    public static Model parse(Reader reader, String baseUri, RdszContextResolver resolver,
            ValueFactory valueFactory, ParseErrorListener errors, Resource...contexts)
            throws IOException, RDFParseException
    {
        final ParserConfig cfg = new ParserConfig();
        cfg.set(RDSZ_CONTEXT_RESOLVER, Args.notNull(resolver, "resolver"));
        if (valueFactory == null) {
            valueFactory = defaultValueFactory;
        }
        return Rio.parse(Args.notNull(reader, "reader"), StringUtils.trim(baseUri), RDSZ,
                cfg, valueFactory, errors, contexts);
    }

    private String readTo(Reader in, char sep) throws IOException {
        final StringBuilder b = new StringBuilder(256);
        int n = 0;
        char c;
        while (((n = in.read()) != -1) && ((c = (char)n) != sep)) {
            b.append(c);
        }
        return ((n == -1) && (b.length() == 0)) ? null : b.toString();
    }
    
    /**
     * Parse a subject / context URI into a resource
     * @param s subject / context URI
     */
    private Resource parseResource(String s, Map<String, String> nsPrefixes) {
        return Args.notEmpty(s, "s").startsWith("_:") ? valueFactory.createBNode(s) : parseUri(s, nsPrefixes);
    }

    /**
     * Parse an URI string
     */
    private URI parseUri(String s, Map<String, String> nsPrefixes) {
        final URI u;
        if (s.charAt(0) == '<') {
            u = valueFactory.createURI(s.substring(1, s.length() - 1));
        } else {
            int i = s.indexOf(':');
            if (i != -1) {
                final String baseUri = nsPrefixes.get(s.substring(0, i));
                if (baseUri != null) {
                    s = baseUri + s.substring(i + 1);
                }
            }
            u = valueFactory.createURI(s);
        }
        return u;
    }

    private Value parseValue(String s, Map<String, String> nsPrefixes) {
        final char c = Args.notEmpty(s, "s").charAt(0);
        final Value v;
        if ((c == '"') || (c == '\'')) {
            int sepLg, vEnd;
            final String mlTag = (c == '"') ? "\"\"\"" : "'''"; 
            if (s.startsWith(mlTag)) {
                sepLg = 3;
                vEnd = s.indexOf(mlTag, sepLg);
            } else {
                sepLg = 1;
                vEnd = s.indexOf(c, sepLg);
            }
            final String lValue = s.substring(sepLg, vEnd);
            vEnd += sepLg;
            int i = s.indexOf('@', vEnd);
            if (i != -1) {
                v = valueFactory.createLiteral(lValue, s.substring(i + 1));
            } else {
                i = s.indexOf("^^", vEnd);
                if (i != -1) {
                    v = valueFactory.createLiteral(lValue, parseUri(s.substring(i + 2), nsPrefixes));
                } else {
                    v = valueFactory.createLiteral(lValue);
                }
            }
        } else {
            v = parseResource(s, nsPrefixes);
        }
        return v;
    }

    private InputStream checkCompressedStream(InputStream in, int bufferSize) throws IOException {
        in = new BufferedInputStream(in, Configuration.getFileBufferSize());
        final byte[] buf = new byte[4];
        in.mark(32);
        in.read(buf);
        in.reset();
        if (get16(buf, 0) == GZIPInputStream.GZIP_MAGIC) {
            in = new GZIPInputStream(in, bufferSize);
        }
        return in;
    }

    private final int get16(byte[] b, int offset) {
        return (b[offset] & 0xff) | 
               ((b[offset+1] & 0xff) << 8);
      }

}
