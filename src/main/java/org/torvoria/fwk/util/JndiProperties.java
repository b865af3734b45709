/*
 * A Properties whose getProperty resolves a key through a fixed chain. System properties and the
 * environment come first when override is on, then the object's own entries, then JNDI under
 * java:comp/env/ using the bare name and then each prefix. Last come the defaults table or, if
 * configured, a second system lookup. The InitialContext is created once in the constructor; if
 * that fails, the JNDI step is skipped for the life of the object.
 */
package org.torvoria.fwk.util;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JndiProperties extends Properties {
    /**
     * Tried in order after the bare name; for key "db.url" the lookups are java:comp/env/db/url,
     * then conf/db/url, then url/db/url.
     */
    public static final List<String> DEFAULT_JNDI_PREFIXES = Arrays.asList("conf/", "url/");

    private static final String JNDI_CONTEXT = "java:comp/env/";
    private static final long serialVersionUID = 1L;
    private final InitialContext jndiContext;
    private final boolean defaultsToSystemProps;
    private final boolean systemPropsOverride;
    private List<String> jndiPrefixes;

    public JndiProperties() {
        this(null, false, false);
    }

    public JndiProperties(boolean systemPropsOverrides) {
        // Defaults stay null here, so the final fallback goes to system properties; with the flag
        // true, system values are also checked before everything else.
        this(null, true, systemPropsOverrides);
    }

    public JndiProperties(Properties defaults) {
        // With a defaults table and both flags false, system properties and the environment are
        // never consulted.
        this(defaults, false, false);
    }

    private JndiProperties(Properties defaults, boolean defaultsToSystemProps, boolean systemPropsOverrides) {
        super(defaults);
        this.defaultsToSystemProps = defaultsToSystemProps;
        this.systemPropsOverride = systemPropsOverrides;
        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
        } catch (NamingException e) {
            // No JNDI available: lookups are skipped.
        }
        jndiContext = ctx;
        // Runs last so the copied prefix list is set before any lookup can iterate it.
        setJndiPrefixes(JndiProperties.DEFAULT_JNDI_PREFIXES);
    }

    @Override
    public String getProperty(String key) {
        // A null key is rejected before any source is tried.
        if (key == null) throw new IllegalArgumentException("key");
        String sval = null;
        // Try System properties first if they override the other sources.
        if (systemPropsOverride) {
            sval = getSystemProperty(key);
        }
        // Try regular java properties next.
        if (sval == null) {
            Object oval = super.get(key);
            // Values stored with put that are not Strings count as absent, so resolution moves on
            // to JNDI.
            sval = (oval instanceof String ? (String) oval : null);
        }
        // Try JNDI mapping next. Use the plain name first.
        if (sval == null && jndiContext != null) {
            String jndiKey = getJndiName(key);
            sval = lookupJndiProperty(jndiKey);
            // Use preconfigured prefixes.
            if (sval == null) {
                for (String prefix : jndiPrefixes) {
                    sval = lookupJndiProperty(prefix + jndiKey);
                    if (sval != null) break;
                }
            }
        }
        // Fall back to the defaults, or to system properties if configured so.
        if (sval == null) {
            // A defaults table wins over defaultsToSystemProps; the constructors never set both.
            if (defaults != null) {
                sval = defaults.getProperty(key);
            } else if (defaultsToSystemProps) {
                sval = getSystemProperty(key);
            }
        }
        return sval;
    }

    public void setJndiPrefixes(List<String> prefixes) {
        // Null clears the prefixes, leaving only the bare name; the list is copied, so later
        // changes to the caller's list have no effect.
        if (prefixes == null) prefixes = Collections.emptyList();
        this.jndiPrefixes = new LinkedList<String>(prefixes);
    }

    private String lookupJndiProperty(String key) {
        String val = null;
        try {
            Object o = jndiContext.lookup(JNDI_CONTEXT + key);
            if (o instanceof URL) {
                URL u = (URL) o;
                // A file URL yields its path, e.g. file:/etc/app.conf gives "/etc/app.conf"; any
                // other URL yields its full text.
                val = "file".equals(u.getProtocol()) ? u.getFile() : u.toString();
            } else {
                val = String.valueOf(o);
            }
        } catch (NamingException ignore) {
            // Not bound: no value.
        }
        return val;
    }

    private String getSystemProperty(String key) {
        // Try plain name (e.g. -Dname=value).
        String sval = System.getProperty(key);
        if (sval == null) {
            // Try uppercase with dashes turned into underscores (e.g. export NAME=value).
            sval = System.getenv(key.toUpperCase().replace('-', '_'));
        }
        return sval;
    }

    private String getJndiName(String key) {
        // For example "mail.smtp.host" becomes "mail/smtp/host".
        return key.replace('.', '/');
    }

}
