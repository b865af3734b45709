package org.torvoria.fwk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.util.JndiProperties;
import org.torvoria.fwk.util.StringUtils;

/**
 * The Waves configuration: a properties file or classpath resource named by the
 * {@value #CONFIGURATION_PROP} system property. System properties override file values.
 */
public class Configuration extends JndiProperties
{
    public static final String CONFIGURATION_PROP = "waves.configuration";
    public static final String FILE_BUFFER_SIZE_PROP = "io.file.buffer.size";
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private static final int DEFAULT_FILE_BUFFER_SIZE = 8192;
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger();

    private static Configuration instance;

    public Configuration() {
        super(true);
    }

    /**
     * Loads the configuration from a file path or a classpath resource; a blank path loads
     * nothing. A source that cannot be read is logged and leaves the configuration empty.
     */
    public void init(String path, Properties defaults) {
        // Null keeps the defaults already in place, so a later call cannot drop them.
        if (defaults != null)
            this.defaults = defaults;

        if (StringUtils.isSet(path)) {
            File f = new File(path);
            // An existing file wins over a classpath resource with the same path.
            try (InputStream in = f.isFile() ?
                    new FileInputStream(f) : Configuration.class.getClassLoader().getResourceAsStream(path)) {
                // getResourceAsStream answers null for a missing resource; throwing sends that
                // case to the same log as other read failures.
                if (in == null)
                    throw new FileNotFoundException(path);
                parse(in);
                log.info("Waves configuration loaded from: {}", path);
            }
            catch (Exception e) {
                // Errors are logged, never thrown, so callers carry on with whatever was loaded
                // before the failure.
                log.error("Failed to load Waves configuration from: {}", path, e);
            }
        }
    }

    public void parse(InputStream in) throws IOException {
        load(in);
    }

    // - - -

    /**
     * Built on first use by the first registered provider, or by this class if none is.
     */
    public static synchronized Configuration getDefault() {
        if (instance == null) {
            // Only the first provider found is used; any further ones are ignored.
            Iterator<Configuration> providers = ServiceLoader.load(Configuration.class).iterator();
            Configuration c = providers.hasNext() ? providers.next() : new Configuration();
            // With the system property unset the path is null and nothing is loaded.
            c.init(System.getProperty(CONFIGURATION_PROP), null);
            instance = c;
        }
        return instance;
    }

    public static String getValue(String key) {
        return getDefault().getProperty(key);
    }

    public static String getValue(String key, String def) {
        String v = getValue(key);
        return (v != null) ? v : def;
    }

    public static boolean getBoolean(String key) {
        // Surrounding whitespace is ignored; an absent key gives false.
        return Boolean.parseBoolean(StringUtils.trim(getValue(key)));
    }

    public static int getFileBufferSize() {
        // An absent key gives 8192; a value that is not an integer throws NumberFormatException.
        return Integer.parseInt(getValue(FILE_BUFFER_SIZE_PROP, String.valueOf(DEFAULT_FILE_BUFFER_SIZE)));
    }
}
