/*
 * Turns native stream events into RDSZ-encoded RDF events, based on a Turtle template. On init, it
 * reads from the Properties the stream id, the per-field value tables and the template. It
 * rewrites each $function binding in the template into a mapping URI, parses the resulting Turtle
 * through an RdszWriter whose output is thrown away, and captures the RDSZ context that the writer
 * obtains from the resolver. One DescMapping is built for each reference binding of that context.
 * For each native event, process builds the context key followed by one mapped value per binding
 * and passes the text as an RdfEvent to the downstream handler. init must run before process, and
 * an event handler must be set by then.
 */
package org.torvoria.sesame.stream.external;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.WriterConfig;
import org.torvoria.fwk.id.ComponentType;
import org.torvoria.fwk.id.DefaultWavesId;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.LocalRdszContextResolver;
import org.torvoria.fwk.rdf.rdsz.RdszContext;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.EventHandler;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.external.BaseNativeStreamHandler;
import org.torvoria.fwk.stream.external.NativeEvent;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.rdf.rdsz.RdszWriter;

/**
 * Converts native events into RDSZ-encoded {@link RdfEvent}s derived from a Turtle template.
 * <p>
 * The configuration keys are prefixed by the handler name:
 * </p>
 * <ul>
 * <li><code>[name].stream</code>: native stream id</li>
 * <li><code>[name].model</code>: the template model from which the RDF equivalent is derived</li>
 * <li><code>[name].mappings</code>: a comma-separated list of event keys; for each key,
 * <code>[key].mappings</code> holds comma-separated <code>value:[scale ]uri</code> entries used to map event
 * values to URIs and to scale numeric values</li>
 * </ul>
 * <p>
 * The template uses <code>$function(args)</code> bindings with the following functions:
 * <code>{@value #BNODE_FCT}</code>, <code>{@value #INT_TYPE}</code>, <code>{@value #LONG_TYPE}</code>
 * , <code>{@value #DOUBLE_TYPE}</code>, <code>{@value #FLOAT_TYPE}</code>, <code>{@value #URI_FCT}</code>
 * ,<code>{@value #VALUE_FCT}</code>, <code>{@value #EVENT_ID_VAR}</code>, <code>{@value #LOCAL_ID_VAR}</code>
 * , <code>{@value #TIMESTAMP_VAR}</code>.
 * </p>
 */
@SuppressWarnings("rawtypes")
public strictfp class NativeToRdfEventConverter extends BaseNativeStreamHandler {

    /**
     * Registered as a writer prefix in init, so the typed literals built by mapValue, such as
     * "3"^^xsd:int, resolve.
     */
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema#";
    private static final String XSD_PREFIX = "xsd";

    public static final String STREAM_PARAM = "stream";
    public static final String MAPPINGS_PARAM = "mappings";
    public static final String TEMPLATE_PARAM = "model";
    public static final String EVENT_ID_VAR = "eventId";
    public static final String LOCAL_ID_VAR = "localId";
    public static final String TIMESTAMP_VAR = "timestamp";
    public static final String URI_FCT = "uri";
    public static final String BNODE_FCT = "bnode";
    public static final String VALUE_FCT = "value";
    public static final String INT_TYPE = "int";
    public static final String LONG_TYPE = "long";
    public static final String DOUBLE_TYPE = "double";
    public static final String FLOAT_TYPE = "float";
    public static final String TYPE_PARAM = "type";
    public static final String UNIT_PARAM = "unit";
    public static final String SCALE_PARAM = "scale";
    public static final String PREFIX_PARAM = "prefix";
    public static final String BASE_URI_PARAM = "base-uri";
    public static final String PARAM_ROOT_URI = "http://stream-converter.example/event/native/";
    private static final String PARAM_KEY_MODE = "key";
    private static final String PARAM_DEF_MODE = "def";
    public static final String KEY_URI_PREFIX = PARAM_ROOT_URI + PARAM_KEY_MODE + "/";
    public static final String DEF_URI_PREFIX = PARAM_ROOT_URI + PARAM_DEF_MODE + "/";
    /**
     * Binding strings that start with this text, including the angle bracket, are the ones
     * produced by function2uri; init builds mappings only for these.
     */
    private static final String PARAM_URI_PREFIX = "<" + PARAM_ROOT_URI;
    private final static String COMMA_SEP_LIST = "\\s*,\\s*";
    /**
     * Group 1 is the whitespace before the dollar sign, group 2 the function name up to a
     * parenthesis or whitespace, and group 4 the raw argument text; " $int(?t, ?u)" gives " ",
     * "int" and "?t, ?u". A dollar sign with no whitespace before it is not matched.
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile("(\\s)\\$(.[^(\\s]+)(\\s*\\((.[^)]*)\\))?");
    private final static DatatypeFactory dtFactory;
    private static final ValueFactory vf = new ValueFactoryImpl();
    private static final Logger log = LogManager.getLogger();
    /**
     * Event entry that holds the per-event counter used to number generated blank nodes.
     */
    private static final String BNODE_ID_KEY = "$id";
    private static final String BNODE_PREFIX = "b";

    static {
        try {
            dtFactory = DatatypeFactory.newInstance();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String name;
    private WavesId streamId;
    /**
     * Maps a field name to a table from raw event values to UnitMapping entries, filled once in
     * init.
     */
    private Map<String, Map<String, UnitMapping>> conversions = new HashMap<>();
    private RdszContextResolver resolver;
    private RdszContext rdszCtx;
    /**
     * Aligned by index with the reference bindings of rdszCtx; an entry is null for a binding that
     * is not a converter URI.
     */
    private DescMapping[] mappings;
    private EventHandler eventHandler;

    public NativeToRdfEventConverter() {
        this(null);
    }

    public NativeToRdfEventConverter(final EventHandler eventHandler) {
        this(null, eventHandler);
    }


    public NativeToRdfEventConverter(final RdszContextResolver resolver, final EventHandler eventHandler) {
        super();
        // The handler may still be null here; it has to be supplied through setEventHandler before
        // process runs.
        setEventHandler(eventHandler);
        this.resolver = resolver;
    }

    @Override
    public void init(String name, Properties config) {
        super.init(name, config);
        this.name = name;

        // The stream id is required: if the property is missing, parseLong receives null and
        // throws NumberFormatException.
        final long id = Long.parseLong(getCfg(config, name, STREAM_PARAM));
        streamId = new DefaultWavesId(IdType.Stream, id, ObjectIdFactory.baseUri());

        final String unitMappings = getCfg(config, name, MAPPINGS_PARAM);
        if(!StringUtils.isBlank(unitMappings)) {
            // Each listed key reads its own "[key].mappings" property, which has no handler-name
            // prefix. For example, "status" then "status.mappings=ON:urn:on, mV:0.001 urn:mv"
            // builds a table with two entries.
            for(String k : unitMappings.split(COMMA_SEP_LIST)) {
                final String mappingDesc = getCfg(config, k, MAPPINGS_PARAM);
                if(!StringUtils.isBlank(mappingDesc)) {
                    Map<String, UnitMapping> m = new HashMap<>();
                    conversions.put(k, m);
                    for(String s : mappingDesc.split(COMMA_SEP_LIST)) {
                        // Only the first colon splits key from description, so the URI in the
                        // description can contain colons; an entry without a colon is skipped, and
                        // a repeated key replaces the earlier one.
                        int i = s.indexOf(":");
                        if(i != -1) {
                            final String key = s.substring(0, i).trim();
                            final String desc = s.substring(i + 1).trim();
                            m.put(key, new UnitMapping(key, desc));
                        }
                    }
                }
            }
        }

        // Generate model template
        final String template = getCfg(config, name, TEMPLATE_PARAM);
        log.debug("[{}] Applying event template: {}", this.name, template);
        final String rdfDoc = template2turtle(template);

        // Without a supplied resolver, a local one is created whose id is a compressor component
        // id derived from the stream id.
        if(resolver == null) {
            WavesId rdszId = ObjectIdFactory.newComponentId(ComponentType.RdfCompressor, streamId);
            resolver = new LocalRdszContextResolver(rdszId);
        }
        resolver.init(config);

        // Process the template
        final RdszContextFilter ctxFilter = new RdszContextFilter(resolver);
        // The serialized output is discarded; the parse is run only so that the writer registers
        // the template's context with the resolver.
        final RdszWriter w = new RdszWriter(new NullOutputStream());

        final WriterConfig cfg = new WriterConfig();
        final Map<String, String> prefixes = new HashMap<>();
        prefixes.put(XSD_PREFIX, XSD_NAMESPACE);
        // A prefix named after the stream id, mapped to the stream URI followed by a slash.
        prefixes.put(streamId.id(), streamId.uri() + '/');
        cfg.set(RdszWriter.DEFAULT_PREFIXES, prefixes);
        cfg.set(RdszWriter.RDSZ_CONTEXT_RESOLVER, ctxFilter);
        w.setWriterConfig(cfg);

        try {
            RDFParser p = Rio.createParser(RDFFormat.TURTLE);
            p.setRDFHandler(w);
            p.parse(new StringReader(rdfDoc), ""); // baseURI not needed!!

            // The context the writer obtained last is taken as the template's context; its
            // refBindings list the binding strings in the order process must emit values.
            rdszCtx = ctxFilter.lastContext;
            final List<String> refBindings = rdszCtx.refBindings;
            mappings = new DescMapping[refBindings.size()];
            int i = 0;
            for(String s : refBindings) {
                DescMapping m = null;
                if(s.startsWith(PARAM_URI_PREFIX)) {
                    m = extractMapping(s);
                }
                mappings[i++] = m;
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        log.debug("[{}] Native to RDF event converter started for stream {}", this.name, streamId);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        resolver.shutdown();
    }

    @Override
    public void process(Collection<NativeEvent> events) {
        // One buffer is reused and cleared for each event in the batch.
        final StringBuilder buf = new StringBuilder(512);
        for(NativeEvent e : events) {
            buf.setLength(0);
            final WavesId evtId = ObjectIdFactory.newId(IdType.Event, streamId);
            // The output is the context key, then one value per binding, with a separator after
            // every entry, including empty entries for null mappings; for two mappings that is key
            // SEP v1 SEP v2 SEP.
            buf.append(resolver.getContextKey(rdszCtx.id)).append(RdszContext.BINDINGS_SEPARATOR);
            for(DescMapping d : mappings) {
                if(d != null) {
                    buf.append(d.map(e, evtId));
                }
                buf.append(RdszContext.BINDINGS_SEPARATOR);
            }
            // A fresh event id is created per native event; the native timestamp is kept and the
            // format is marked as RDSZ.
            eventHandler.process(
                new RdfEvent(evtId, streamId, e.timestamp(), RdfFormat.RDSZ, buf.toString())
            );
        }
    }

    public RdszContextResolver getRdszContextResolver() {
        return resolver;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Returns null when the field has no table or the value has no entry.
     */
    private UnitMapping getMapping(String field, String key) {
        Map<String, UnitMapping> m = conversions.get(field);
        return m != null ? m.get(key) : null;
    }

    /**
     * Extract a {@link DescMapping} describing how default native event parser should access event parsed values and
     * associate them to ttl->rdsz document binding variables
     * .
     *
     * @param s expected mapping to follow "<PARAM_URI_PREFIX{mode}/{key}?type={type}&prefix=<prefix>&base-uri=<baseURI>&unit={mappingKey}&scale={scale}>"
     * @return the mapping description
     */
    private DescMapping extractMapping(String s) {
        DescMapping desc = null;
        try {
            // The surrounding angle brackets are removed before the text is parsed as a URL.
            final URL u = new URL(s.substring(1, s.length() - 1));

            // The last path segment is the key and the one before it the mode, so a path ending in
            // "/key/temp" gives key "temp" and mode "key".
            s = u.getPath();
            int i = s.lastIndexOf('/');
            final String key = s.substring(i + 1);
            s = s.substring(0, i);
            final String mode = s.substring(s.lastIndexOf('/') + 1);
            final Map<String, String> params = new HashMap<>();
            final String q = u.getQuery();
            if(q != null) {
                for(String e : q.split("&")) {
                    final String[] elts = e.split("=");
                    params.put(elts[0], elts[1]);
                }
            }

            final String type = params.get(TYPE_PARAM);
            ValueResolver resolver = null;
            // Key mode leaves the resolver null, so the value is read from the event under the
            // key; def mode uses a predefined getter; any other mode throws, and the exception is
            // wrapped below.
            switch(mode) {
                case PARAM_KEY_MODE:
                    // Use default key resolver
                    break;

                case PARAM_DEF_MODE:
                    // Use predefined event value getter
                    resolver = getPredefinedResolver(key, params);
                    break;

                default:
                    throw new RuntimeException("Unsupported mapping mode: " + mode);
            }

            desc = new DescMapping(key, mode, resolver, getTypeMapper(type, key, params));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        return desc;
    }

    /**
     * Returns null for an unknown key, and DescMapping then falls back to reading the event under
     * that key.
     */
    private ValueResolver getPredefinedResolver(String key, Map<String, String> params) {
        ValueResolver m = null;
        if(EVENT_ID_VAR.equals(key)) {
            // Without a type, the default mapper receives this URI and wraps it in angle brackets.
            m = (e, id, f) -> vf.createURI(id.uri());
        } else if(LOCAL_ID_VAR.equals(key)) {
            m = (e, id, f) -> id.localId();
        } else if(TIMESTAMP_VAR.equals(key)) {
            // The literal's string form starts with a quote, so the default mapper does not quote
            // it again.
            m = (e, id, f) -> vf.createLiteral(toXmlDate(e.timestamp()));
        }
        return m;
    }

    private ValueMapper getTypeMapper(String type, final String key, final Map<String, String> params) {
        ValueMapper m = null;

        final String b = params.get(BASE_URI_PARAM);
        final String baseUri = b != null ? b : "";
        final String prefix = params.get(PREFIX_PARAM);
        final String unit = params.get(UNIT_PARAM);
        final String scale = params.get(SCALE_PARAM);

        // A missing type becomes the empty string, which selects the default mapper.
        type = type != null ? type.toLowerCase() : "";
        switch(type) {
            case "eventid": // EVENT_ID_VAR lowercased. @deprecated: use "def" mode instead
                deprecated(type, key);
                m = (e, id, f, v) -> asUri(id.uri());
                break;

            case TIMESTAMP_VAR:  // @deprecated: use "def" mode instead
                deprecated(type, key);
                m = (e, id, f, v) -> vf.createLiteral(toXmlDate(e.timestamp())).toString();
                break;

            case "observationid":  // @deprecated: use "type" + "prefix" instead
                deprecated(type, key);
                // Builds a prefixed name from the prefix parameter, "Observation_" and the event's
                // local id.
                m = (e, id, f, v) -> (prefix + "Observation_" + id.localId());
                break;

            case URI_FCT:
                // With a prefix, the result is a prefixed name, so "ex:" and "s1" give ex:s1;
                // otherwise the value is appended to the base URI (empty by default) inside angle
                // brackets.
                m = prefix != null ?
                    (e, id, f, v) -> (prefix + v) :
                    (e, id, f, v) -> ("<" + baseUri + v + '>');
                break;

            case INT_TYPE:
                // The numeric types all pass the raw value, the scale field and the unit field to
                // mapValue; they differ only in the target type.
                m = (e, id, f, n) -> mapValue(e, n, ValueType.Int, scale, unit);
                break;

            case LONG_TYPE:
                m = (e, id, f, n) -> mapValue(e, n, ValueType.Long, scale, unit);
                break;

            case DOUBLE_TYPE:
                m = (e, id, f, n) -> mapValue(e, n, ValueType.Double, scale, unit);
                break;

            case FLOAT_TYPE:
                m = (e, id, f, n) -> mapValue(e, n, ValueType.Float, scale, unit);
                break;

            case BNODE_FCT:
                // When the event has no value for the field, a label b1, b2 and so on is drawn
                // from a counter kept in the event. It is stored back under the field, so later
                // bindings of the same field in that event reuse the same blank node.
                m = (e, id, f, v) -> {
                    if(v == null) {
                        e.putIfAbsent(BNODE_ID_KEY, new AtomicInteger(0));
                        v = BNODE_PREFIX + ((AtomicInteger)e.get(BNODE_ID_KEY)).incrementAndGet();
                        e.put(f, v);
                    }
                    return vf.createBNode(String.valueOf(v)).toString();
                };
                break;

            default:
                // Default value mapper
                m = (e, id, f, v) -> {
                    String s = String.valueOf(v);
                    final UnitMapping um = getMapping(f, s);
                    if(um != null && um.uri != null) {
                        s = asUri(um.uri);
                    } else if(v instanceof URI) {
                        s = asUri(s);
                    } else if(s.length() == 0 || s.charAt(0) != '"') {
                        s = '"' + s + '"';
                    }
                    return s;
                };
                break;
        }
        return m;
    }

    /**
     * A non-numeric value yields "NaN" with the requested type. Conversion truncates toward zero,
     * so 21.7 as Int gives "21"^^xsd:int.
     */
    private final String mapValue(NativeEvent event, Object value, ValueType type, String scale, String unit) {
        String s = null;
        if(value instanceof Number) {
            double v = scaleValue(event, value, scale, unit);
            switch(type) {
                case Int:
                    s = String.valueOf((int)v);
                    break;

                case Long:
                    s = String.valueOf((long)v);
                    break;

                case Double:
                    s = String.valueOf(v);
                    break;

                case Float:
                    s = String.valueOf((float)v);
                    break;

                default:
                    break;
            }
        }
        return '"' + (s != null ? s : "NaN") + '"' + "^^" + type.xsdType;
    }

    /**
     * The scale argument names an event field whose numeric value multiplies the value. The unit
     * argument names both an event field and a value table: with 1500, unit field value "mV" and
     * mV mapped to scale 0.001, the result is 1.5.
     */
    private final double scaleValue(NativeEvent event, Object value, String scale, String unit) {
        double v = ((Number)value).doubleValue();
        if(scale != null) {
            v *= event.asDouble(scale);
        }
        if(unit != null) {
            final UnitMapping um = getMapping(unit, event.asString(unit));
            if(um != null && um.scale != 1d) {
                v *= um.scale;
            }
        }
        return v;
    }

    /**
     * @param template a template in Turtle syntax using <code>$function(args)</code> bindings
     * @return a turtle document describing a template using binding variables as parseable by a {@link RDFParser}
     * instance using {@link RdszWriter RDSZ writer}.
     */
    public static String template2turtle(String template) {
        // Each match is replaced by its leading whitespace plus the mapping URI; " $int(?t, ?u)"
        // becomes " <...key/t?type=int&unit=u>".
        final Matcher m = FUNCTION_PATTERN.matcher(template);
        final StringBuffer sb = new StringBuffer();
        while(m.find()) {
            final String sep = m.group(1), fct = m.group(2), arg = m.group(4);
            final String uri = arg != null ? function2uri(fct, arg.split(COMMA_SEP_LIST)) : function2uri(fct);
            log.trace("Function {}({}) -> {}", fct, arg, uri);
            m.appendReplacement(sb, sep + uri);
        }
        return m.appendTail(sb).toString();
    }

    /**
     * Converts a template function and its arguments into a mapping URI.
     */
    private static String function2uri(String fct, String... args) {
        // The first character of the first argument, normally the '?' of a variable, is dropped,
        // so "?temp" gives "temp"; a function without parentheses gets no arguments.
        final String var = args.length > 0 ? args[0].substring(1) : null;
        // Only variables carry the leading '?'; a prefix argument is taken as written.
        String opt1 = args.length > 1 ? args[1].replaceFirst("^\\?", "") : null;
        final String opt2 = args.length > 2 ? args[2].replaceFirst("^\\?", "") : null;
        String uri = null;
        switch(fct) {
            case EVENT_ID_VAR:
            case LOCAL_ID_VAR:
            case TIMESTAMP_VAR:
                // Predefined variables take no arguments and map to def URIs read by
                // getPredefinedResolver.
                uri = DEF_URI_PREFIX + fct;
                break;

            case VALUE_FCT:
                Args.notEmpty(var, "variable");
                uri = KEY_URI_PREFIX + var;
                break;

            case URI_FCT:
            case BNODE_FCT:
                Args.notEmpty(var, "variable");
                uri = KEY_URI_PREFIX + var + uriParam(TYPE_PARAM, fct, true);
                if(!StringUtils.isBlank(opt1)) {
                    if(opt1.indexOf(':') == -1) {
                        // No colon: turn the value into a prefix name
                        opt1 += ':';
                    }
                    uri += uriParam(PREFIX_PARAM, opt1, false);
                }
                break;

            case INT_TYPE:
            case LONG_TYPE:
            case DOUBLE_TYPE:
            case FLOAT_TYPE:
                Args.notEmpty(var, "variable");
                uri = KEY_URI_PREFIX + var + uriParam(TYPE_PARAM, fct, true);
                if(opt1 != null) {
                    // The unit and scale arguments become parameters naming event fields that
                    // scaleValue reads at runtime.
                    uri += uriParam(UNIT_PARAM, opt1, false);
                }
                if(opt2 != null) {
                    uri += uriParam(SCALE_PARAM, opt2, false);
                }
                break;

            default:
                throw new IllegalArgumentException(fct);
        }
        return asUri(uri);
    }

    private static String asUri(final String u) {
        return '<' + u + '>';
    }

    private static String uriParam(String key, String value, boolean first) {
        // The first parameter starts the query; uriParam("type", "int", true) gives "?type=int".
        return (first ? "?" : "&") + key + '=' + value;
    }

    private String getCfg(Properties cfg, String name, String key) {
        // Without a name the key is looked up bare; otherwise "[name].[key]".
        final String k = name != null ? name + '.' + key : key;
        return cfg.getProperty(k);
    }

    private void deprecated(final String type, final String key) {
        log.warn("Using deprecated key mapping for type \"{}\" on key \"{}\"", type, key);
    }

    @SuppressWarnings("unused")
    private static final strictfp class UnitMapping {
        public final double scale;
        public final String uri;

        public UnitMapping(final String unit, final String desc) {
            final String s[] = desc.trim().split("\\s+");
            scale = s.length > 1 ? Double.parseDouble(s[0]) : 1d;
            uri = s.length > 1 ? s[1] : s[0];
        }
    }

    /**
     * Discards all bytes, so the template parse produces no output.
     */
    private static final class NullOutputStream extends OutputStream {
        @Override
        public strictfp void write(int b) {
        }

        @Override
        public strictfp void write(byte[] b) {
        }

        @Override
        public strictfp void write(byte[] b, int off, int len) {
        }
    }

    /**
     * The calendar uses the JVM default time zone, so the literal carries that zone's offset.
     */
    private static final XMLGregorianCalendar toXmlDate(long l) {
        final GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(l);
        return dtFactory.newXMLGregorianCalendar(gc);
    }

    private static final strictfp class DescMapping {
        /**
         * Reads the raw event value stored under the mapping key.
         */
        public static final ValueResolver KEY_RESOLVER = (e, id, f) -> e.get(f);

        public final String key;
        public final ValueResolver resolver;
        public final ValueMapper mapper;

        public DescMapping(String key, String mode, ValueResolver resolver, ValueMapper mapper) {
            this.key = key;
            this.resolver = resolver != null ? resolver : KEY_RESOLVER;
            this.mapper = mapper;
        }

        public String map(final NativeEvent event, final WavesId evtId) {
            // The resolver supplies the raw value, and the mapper turns it into the text placed in
            // the binding.
            return mapper.map(event, evtId, key, resolver.map(event, evtId, key));
        }
    }

    private interface ValueResolver {
        Object map(NativeEvent event, WavesId evtId, String key);
    }

    private interface ValueMapper {
        String map(NativeEvent event, WavesId evtId, String key, Object value);
    }

    protected strictfp enum ValueType {
        Int(INT_TYPE), Long(LONG_TYPE), Double(DOUBLE_TYPE), Float(FLOAT_TYPE);

        public final String xsdType;

        ValueType(final String type) {
            // Builds names such as xsd:int, which rely on the xsd prefix registered in init.
            xsdType = XSD_PREFIX + ':' + type;
        }
    }

    /**
     * Non-static so it can live inside a converter instance. Lookups and put record their result
     * in lastContext, while getContextKey and getParentId pass through without recording.
     */
    private final strictfp class RdszContextFilter implements RdszContextResolver {
        public RdszContext lastContext = null;
        private final RdszContextResolver proxied;

        public RdszContextFilter(RdszContextResolver r) {
            proxied = Args.notNull(r, "r");
        }

        @Override public RdszContext put(RdszContext ctx) {
            lastContext = proxied.put(ctx);
            return lastContext;
        }

        @Override public RdszContext getById(String id, boolean refreshOnFailure) {
            lastContext = proxied.getById(id, refreshOnFailure);
            return lastContext;
        }

        @Override public RdszContext getByPattern(String triplePattern) {
            lastContext = proxied.getByPattern(triplePattern);
            return lastContext;
        }

        @Override public String getContextKey(WavesId ctxId) {
            return proxied.getContextKey(ctxId);
        }

        @Override
        public WavesId getParentId() {
            return proxied.getParentId();
        }
    }
}
