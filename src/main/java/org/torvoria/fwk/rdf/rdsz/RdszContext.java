/*
 * Holds one RDSZ compression context: an optional WavesId, a triple pattern, a non-empty list of
 * reference bindings and namespace prefixes. A context built without an id can be given one
 * through the copying constructor. Equality and hashing follow the id when there is one.
 */
package org.torvoria.fwk.rdf.rdsz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.util.Args;

/**
 * Represents an RDSZ compression context.
 */
public class RdszContext {

    public static final String RDSZ_FORMAT_NAME = "RDSZ";
    public static final String RDSZ_MIME_TYPE = "application/x-rdsz";
    public static final String RDSZ_FILE_EXTENSION = "rdsz";

    /**
     * These control characters appear inside RDSZ data; toString(String) replaces them for
     * display.
     */
    public static final char BINDINGS_SEPARATOR = 0x2;
    public static final char INITIAL_BINDINGS_MARKER = 0x3;

    public final WavesId id;
    public final String triplePattern;
    public final List<String> refBindings;
    public final Map<String, String> nsPrefixes;

    public RdszContext(String triplePattern, List<String> refBindings, Map<String, String> nsPrefixes) {
        this(null, triplePattern, refBindings, nsPrefixes);
    }

    public RdszContext(WavesId id, RdszContext ctx) {
        this(Args.notNull(id, "id"),
                Args.notNull(ctx, "ctx").triplePattern, ctx.refBindings, ctx.nsPrefixes);
    }

    public RdszContext(WavesId id, String triplePattern, List<String> refBindings, Map<String, String> nsPrefixes) {
        this.id = id;
        this.triplePattern = Args.notEmpty(triplePattern, "triplePattern");
        Args.notEmpty(refBindings, "refBindings");
        // The bindings are copied into an unmodifiable list, so later changes to the caller's list
        // are not seen.
        this.refBindings = Collections.unmodifiableList(new ArrayList<>(refBindings));
        // The prefix map is wrapped rather than copied, so later changes to the caller's map show
        // through this read-only view.
        this.nsPrefixes = nsPrefixes != null ? Collections.unmodifiableMap(nsPrefixes) : Collections.emptyMap();
    }

    public WavesId id() {
        return this.id;
    }

    public String getPattern() {
        return this.triplePattern;
    }

    public List<String> getRefBindings() {
        return this.refBindings;
    }

    public String getRefBinding(int i) {
        return this.refBindings.get(i);
    }

    public Map<String, String> getPrefixMappings() {
        return this.nsPrefixes;
    }

    public String getNamespace(String prefix) {
        return this.nsPrefixes.get(prefix);
    }

    @Override
    public String toString() {
        // The output is "[" + uri (or the id string if there is no uri) + "]", a newline, then the
        // pattern. Without an id it begins with "[]".
        StringBuilder b = new StringBuilder(triplePattern.length() + 128);
        b.append('[');
        if (id() != null) {
            String id = id().uri() != null ? id().uri() : id().id();
            b.append(id);
        }
        return b.append("]\n").append(getPattern()).toString();
    }

    @Override
    public int hashCode() {
        // All id-less contexts hash to 0, which stays consistent with equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof RdszContext) {
            RdszContext c = (RdszContext) o;
            // With an id, only ids are compared; without one, a context equals only another
            // id-less context with equal bindings, and the pattern is not compared.
            if (this.id != null) {
                equals = this.id.equals(c.id);
            } else {
                equals = c.id == null && this.refBindings.equals(c.refBindings);
            }
        }
        return equals;
    }

    public static String toString(String rdszData) {
        // This makes RDSZ data readable, e.g. BINDINGS_SEPARATOR between "a" and "b" shows as
        // "a|b", and the initial bindings marker shows as "*".
        return rdszData != null ? rdszData.replace(BINDINGS_SEPARATOR, '|').replace(INITIAL_BINDINGS_MARKER, '*') : null;
    }
}
