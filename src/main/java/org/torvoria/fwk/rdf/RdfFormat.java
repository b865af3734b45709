/*
 * Lists the RDF serializations with an identifier, MIME type and file suffixes for each, and
 * resolves a format either from a name or id string or from a file suffix. A suffix index is built
 * once, when the enum class is initialized.
 */
package org.torvoria.fwk.rdf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.torvoria.fwk.util.StringUtils;

/**
 * Enumeration of the RDF formats supported by this reference implementation.
 */
public enum RdfFormat {

    N3(                 null,         "text/n3",                      "n3"),
    Turtle(             null,         "text/turtle",                  "ttl", "turtle"),
    TriG(               null,         "application/trig",             "trig"),
    RDF_XML(            "RDF/XML",    "application/rdf+xml",          "rdf", "owl", "xml"),
    NTriples(           "N-Triples",  "application/n-triples",        "nt"),
    RDSZ(               null,         "application/x-rdsz",           "rdsz");

    private static final Map<String, RdfFormat> formatsBySuffixes;

    static {
        Map<String, RdfFormat> m = new HashMap<>();
        for (RdfFormat f : values()) {
            for (String suffix : f.suffixes) {
                m.put(suffix, f);
            }
        }
        formatsBySuffixes = Collections.unmodifiableMap(m);
    }

    private final String id;
    private final String mimeType;
    private final Collection<String> suffixes;

    RdfFormat(String id, String mimeType, String... suffixes) {
        // A null id falls back to the constant name, so Turtle's id is "Turtle", while RDF_XML's
        // id is "RDF/XML".
        this.id = id != null ? id : name();
        this.mimeType = mimeType;
        this.suffixes = Arrays.asList(suffixes);
    }

    public String id() {
        return id;
    }

    public String mimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return id();
    }

    /**
     * Compares case-insensitively with both the constant name and the id, so "rdf/xml" and
     * "rdf_xml" both give RDF_XML. Returns null for blank or unknown input.
     */
    public static RdfFormat fromString(String name) {
        RdfFormat fmt = null;
        if (!StringUtils.isBlank(name)) {
            for (RdfFormat f : values()) {
                if (f.name().equalsIgnoreCase(name) || f.id().equalsIgnoreCase(name)) {
                    fmt = f;
                    break;
                }
            }
        }
        return fmt;
    }

    /**
     * This is an exact, case-sensitive lookup of the suffix without a dot: "ttl" gives Turtle,
     * while "TTL" or ".ttl" give null.
     */
    public static RdfFormat fromSuffix(String suffix) {
        return formatsBySuffixes.get(suffix);
    }
}
