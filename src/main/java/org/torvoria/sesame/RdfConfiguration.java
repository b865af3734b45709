/*
 * Loads this configuration from a path that may be a URL, a plain file or a classpath resource.
 * The path is first resolved into a SourceDesc. If that source has an RDF format, Rio parses it
 * and the model is flattened into property keys. Otherwise the stream goes to the superclass's
 * properties parser. Flattening uses each labelled resource's label as a key prefix and joins
 * predicate local names with dots. A fixed table then renames some of the resulting keys. Load
 * failures are logged instead of thrown.
 */
package org.torvoria.sesame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.util.StringUtils;

/**
 * Configuration loaded either from an RDF source (any format supported by
 * the Sesame framework) or from a properties file.
 * 
 * @see Configuration
 */
public class RdfConfiguration extends Configuration
{
	/**
	 * Predicate skipped during flattening, along with label and type, since it links nodes rather
	 * than carrying a setting value.
	 */
	private static final URI WAVES_INSTALLATION = ValueFactoryImpl.getInstance()
			.createURI("http://www.waves-rsp.org/configuration#installation");						

	private static final Collection<URI> IGNORED_PREDICATES =
			Arrays.asList(RDFS.LABEL, RDF.TYPE, WAVES_INSTALLATION);							
	
	/**
	 * Pairs of flattened RDF key and stored property name: even indexes are sources, odd ones
	 * targets, so the length must stay even. Example: node labelled "installation" with predicate
	 * local name redisHost gives "installation.redisHost", stored as "redis.host".
	 */
	private static final String[] PROPERTIES_MAPPING = {
		"installation.zookeeperHosts",		"zookeeper.hosts",
		"installation.redisHost",			"redis.host",
		"installation.fileBufferSize",		"io.file.buffer.size",
		"installation.localTimezone",		"clock.local.timezone",
		"installation.clock.acceleration",	"clock.acceleration.factor",
		"installation.clock.startDate",		"clock.start.date",
		"installation.clock.endDate",		"clock.end.date",
		"installation.clock.duration", 		"clock.actual.duration"
	};
	
	private static final long serialVersionUID = 1L;

	/*
	 * Internals.
	 */
	
	private static final Map<String, String> propsMapping;
	private static final Logger log;
	
	
	/*
	 * Ctors.
	 */
	
	static {
		log = LogManager.getLogger();

		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < PROPERTIES_MAPPING.length; i += 2)
			m.put(PROPERTIES_MAPPING[i], PROPERTIES_MAPPING[i+1]);
		propsMapping = m;
	}

	@Override
	public void init(String path, Properties defaults)
	{
		// The superclass receives only the defaults; the path is handled below, so loaded values
		// are set on top of them.
		super.init("", defaults);
		
		if (StringUtils.isSet(path)) {
			URL u = null;
			// A string that is not a URL, such as the relative path "conf/waves.ttl", throws here
			// and leaves u null, so the file or classpath lookup is used.
			try {u = new URL(path);} catch (Exception e) {/** let fallback on file system resource */}
			
			SourceDesc cfg = null;
			try {
				cfg = u != null ? resolve(u) : resolve(new File(path));
				
				// Format comes from Content-Type or file extension; e.g. "waves.ttl" gives Turtle,
				// while "waves.properties" gives none and is read as properties.
				if (cfg.rdfFormat != null) {
					convert(Rio.parse(cfg.in, "", cfg.rdfFormat), this);
					log.info("Waves RDF configuration loaded from: {}", cfg.url);
				}
				else {
					parse(cfg.in);
					log.info("Waves configuration loaded from {}: {}", cfg.classpathResource ? "classpath" : "file", cfg.url);					
				}
			}
			catch (Exception e) {
				// Errors are logged with the original path and not rethrown; values already set
				// stay in place.
				log.error("Failed to load Waves configuration from: {}", path, e);
			}
			finally {
				// cfg is null only when resolve threw; otherwise the stream is closed whether
				// parsing succeeded or not.
				if (cfg != null)
					cfg.close();
			}
		}			
		
		if (log.isDebugEnabled())
			log.debug("Waves configuration: " +toString());
	}
	
	/*
	 * Internals.
	 */
	
	private Properties convert(Model m, Properties props) {
		// Maps each labelled resource to its key-safe label; a subject with several labels keeps
		// whichever is seen last.
		Map<Resource, String> labelMap = new HashMap<>();
		
		for (Statement s : m.filter(null, RDFS.LABEL, null)) {
			String id = asPropKey(s.getObject().stringValue());
			labelMap.put(s.getSubject(), id);
		}
	
		// Every labelled resource is flattened as its own root, in HashMap order, which decides
		// the order of comma-joined values.
		for (Resource n : labelMap.keySet())
			props = convert(m, n, labelMap.get(n), labelMap, props);
		
		return props;
	}
		
	private Properties convert(Model m, Resource node, String prefix, Map<Resource, String> labelMap, Properties props) {			
		Collection<Statement> stmts = m.filter(node, null, null);
		
		for (Statement s : stmts) {
			if (!IGNORED_PREDICATES.contains(s.getPredicate())) {
				String prop = s.getPredicate().getLocalName();
				String value = null;
				
				Value rdfValue = s.getObject();
				/*
				 * Unlabelled blank nodes are flattened recursively under the current prefix;
				 * other resources are replaced by their label.
				 */
				
				if (rdfValue instanceof Literal) {
					value = s.getObject().stringValue();
					
					// Literals starting with 'P' are tried as durations and replaced by total
					// seconds, e.g. "PT1H30M" becomes "5400"; text that fails to parse, such as
					// "P1Y", is kept as is.
					if (!value.isEmpty() && value.charAt(0) == 'P') {						
						try {
							value = Long.toString(Duration.parse(value).getSeconds());							
						}
						catch (Exception e) {/** not an xml:duration value*/}
					}
				}
				else if (!(rdfValue instanceof BNode) || labelMap.containsKey(rdfValue)) {
					// IRI or labelled blank node: the value is its label; an unlabelled IRI gives
					// null and nothing is stored.
					value = labelMap.get(s.getObject());
				}
				else {
					// Example: prefix "installation", predicate clock and a nested acceleration
					// value produce "installation.clock.acceleration".
					props = convert(m, (BNode) rdfValue, prefix + '.' + prop, labelMap, props);					
				}	
				
				if (value != null) {
					String key = getPropKey(prefix + '.' + prop);
					
					// Repeated keys accumulate comma-separated values without duplicates: existing
					// "a,b" plus "b" stays "a,b"; plus "c" becomes "a,b,c".
					if (props.containsKey(key)) {
						String v = props.getProperty(key);
						Collection<String> elts = Arrays.asList(v.split(","));
						value = elts.contains(value) ? v : v + ',' + value;
					}
					
					props.setProperty(key, value);
				}									
			}						
		}
		
		return props;
	}
	
	private String asPropKey(String s) {
		// Whitespace, ':' and '=' delimit keys in properties syntax, so each becomes '-', e.g. "my
		// host" becomes "my-host".
		return s.replaceAll("\\s|:|=", "-");
	}
	
	private String getPropKey(String s) {
		s = asPropKey(s);
		
		// Lookup happens after sanitizing; keys absent from the table are stored unchanged.
		String mapping = propsMapping.get(s);				
		return mapping != null ? mapping : s;
	}
	
	private SourceDesc resolve(URL src) throws IOException {
		URLConnection h = src.openConnection();
		// Turtle is preferred, then plain text, then anything. The returned Content-Type, not the
		// URL, selects the parser; a file or jar URL has none, and its extension does.
		h.setRequestProperty("Accept", RDFFormat.TURTLE.getDefaultMIMEType() + ",text/plain;q=0.8,*/*;q=0.5");

		InputStream in = h.getInputStream();
		RDFFormat fmt = Rio.getParserFormatForMIMEType(h.getContentType());
		// For http or https URLs an unrecognized Content-Type stays null, so the body is read as
		// properties.
		if (fmt == null && !src.getProtocol().startsWith("http"))
			fmt = Rio.getParserFormatForFileName(src.getPath());
		
		return new SourceDesc(src.toString(), in, fmt);
	}
	
	private SourceDesc resolve(File f) throws IOException {				
		InputStream in = null;
		boolean classpathConfig = false;
		
		// A readable regular file wins; otherwise the same path is looked up on the classpath via
		// the context loader, or the loader of Configuration when none is set.
		if (f.isFile() && f.canRead()) {
			in = new FileInputStream(f);
		} else {				
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
				cl = Configuration.class.getClassLoader();
			
			in = cl.getResourceAsStream(f.getPath());
			classpathConfig = true;
		}
		
		// Neither source found; init logs this exception.
		if (in == null)
			throw new FileNotFoundException(f.getPath());
		
		return new SourceDesc(f, in, classpathConfig);
	}
	
	/*
	 * Nested types.
	 */
	
	private static final class SourceDesc	
	{
		final String url;
		final InputStream in;
		final RDFFormat rdfFormat;
		final boolean classpathResource;
		
		public SourceDesc(File f, InputStream in, boolean fromClasspath) {
			this.url = f.getPath();
			this.in = in;
			// Format guessed from the path's extension; null when no RDF parser claims it.
			rdfFormat = Rio.getParserFormatForFileName(url);			
			this.classpathResource = fromClasspath;
		}
		
		public SourceDesc(String url, InputStream in, RDFFormat fmt) {
			this.url = url;
			this.in = in;
			rdfFormat = fmt;
			classpathResource = false;
		}
		
		public void close() {
			if (in != null)
				try {in.close();} catch (Exception e) {/* unlikely */}
		}
	} // SourceDesc
}
