package org.torvoria.sesame.rdf.feed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.Rio;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * A feed that load static data from an RDF document available at a URL<br> 
 * The format is taken from the MIME type returned by the server, or else from
 * the document extension, Turtle being the default.
 */
public class RdfDocumentFeed implements StaticDataFeed {
    private final static String HTTP_ACCEPT_HEADER = "Accept";
    /**
     * Built once at class load from the parser formats registered at that moment, so a format
     * registered later is not listed.
     */
    private final static String RDF_ACCEPT_VALUE = getRdfAcceptHeader();

    private static final long serialVersionUID = 1L;
	private final String id;
	private final URL documentUrl;
	private final String baseUri;
	private final int cacheDuration;
	
	/**
	 * Create a new static data feed from a RDF document published at the
	 * supplied {@code documentUrl} URL, and cached for the supplied amount of {@code cacheDurationSeconds} seconds
	 * @param id identifier
	 * @param documentUrl Document URL
	 * @param cacheDurationSeconds 0 will cache the document indefinitely, a negative value is handled as 0 and every positive value gives the number of seconds the document should be cached
	 */
	public RdfDocumentFeed(String id, String documentUrl, int cacheDurationSeconds) {
	    this(id, documentUrl, null, cacheDurationSeconds);
	}

    /**
     * Create a new static data feed from a RDF document published at the
     * supplied {@code documentUrl} URL, and cached for the supplied amount of {@code cacheDurationSeconds} seconds
     * @param id identifier
     * @param documentUrl Document URL
     * @param baseUri Base URI against which the relative URIs in the document shall be relative to
     * @param cacheDurationSeconds 0 will cache the document indefinitely, a negative value is handled as 0 and every positive value gives the number of seconds the document should be cached
     */
	public RdfDocumentFeed(String id, String documentUrl, String baseUri, int cacheDurationSeconds) {
	    this.id = Args.notEmpty(id, "id");
	    Args.notEmpty(documentUrl, "documentUrl");
	    final String resolvedBaseUri;
	    try {
	        this.documentUrl = new URL(documentUrl);
	        // An empty base URI is handed to the parser when none is supplied.
	        resolvedBaseUri = (baseUri != null) ? baseUri : "";
	    } catch (Exception e) {
	        throw new IllegalArgumentException(documentUrl, e);
	    }
	    this.baseUri = resolvedBaseUri;
	    // A negative duration is stored as 0, which means the document is cached indefinitely.
	    cacheDuration = (cacheDurationSeconds < 0) ? 0 : cacheDurationSeconds;
	}
	

    /**
	 * {@inheritDoc}
	 */
	@Override
	public String id() {
	    return id;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRefreshRate() {
        return cacheDuration;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Model getData(long lastUpdate) throws OpenRDFException {
		Model m = null;
		// Without a cache duration, the document is fetched only on the first call (lastUpdate 0
		// or less); later calls return null, meaning nothing changed.
		if ((cacheDuration != 0) || (lastUpdate <= 0)) {
			InputStream in = null;
			try {
				boolean upToDate = false;
				RDFFormat fmt = null;
				final URLConnection cnx = documentUrl.openConnection();
				HttpURLConnection hCnx = null;
				if (cnx instanceof HttpURLConnection) {
				    hCnx = (HttpURLConnection)cnx;
	                hCnx.setRequestProperty(HTTP_ACCEPT_HEADER, RDF_ACCEPT_VALUE);
	                // Only an HTTP connection can ask to skip an unchanged document; on other
	                // schemes the document is always read and parsed.
	                hCnx.setIfModifiedSince(lastUpdate);
				}
				cnx.connect();
				if (cnx instanceof HttpURLConnection) {
					// The document counts as unchanged on a 304 reply or when its last-modified
					// time is older than lastUpdate; a server that sends no last-modified header
					// reports 0, and its document is read again.
					if ((hCnx.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) || ((hCnx.getLastModified() != 0) && (hCnx.getLastModified() < lastUpdate))) {
					    upToDate = true;
					    // The unread reply is closed, so that its connection is released.
					    hCnx.getInputStream().close();
					} else {
					    String mimeType = hCnx.getContentType();
		                if (StringUtils.isSet(mimeType)) {
		                    fmt =  Rio.getParserFormatForMIMEType(mimeType);
		                }
					}
				}
				if (!upToDate) {
				    if (fmt == null) {
				        // Used when the server sent no content type or an unknown one; the URL
				        // path extension decides, with Turtle as the fallback.
				        fmt = Rio.getParserFormatForFileName(documentUrl.getPath(), RDFFormat.TURTLE);
				    }
				    in = cnx.getInputStream();
				    m = Rio.parse(in, baseUri, fmt);
				}
			} catch (IOException e) {
				// I/O failures are wrapped so that callers only see OpenRDFException.
				throw new RDFParseException(e);
			} finally {
				if (in != null) {
						try {in.close();} catch (Exception e) {}
				}
			}
		}
		return m;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
	}
	
	@Override
	public String toString() {
	    return documentUrl.toString();
	}
	
    @Override
    public int hashCode() {
        // Equality and hash depend only on the URL, so two feeds with different ids or cache
        // durations on the same URL are equal.
        return documentUrl.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RdfDocumentFeed) && this.documentUrl.equals(((RdfDocumentFeed)o).documentUrl);
    }

    
    private static String getRdfAcceptHeader() {
        final StringBuilder buf = new StringBuilder();
        for (RDFFormat f : RDFParserRegistry.getInstance().getKeys()) {
            int i = 0;
            for (String t : f.getMIMETypes()) {
                buf.append(t);
                // The first MIME type of each format gets the default weight 1 and its alternates
                // get 0.5; for example, two Turtle types give "text/turtle, application/x-turtle;
                // q=0.5, ".
                if (i != 0) {
                    buf.append("; q=0.5");
                }
                buf.append(", ");
                ++i;
            }
        }
        // The trailing wildcard keeps servers that offer none of the listed types from refusing
        // the request.
        buf.append("*/*; q=0.1");
        return buf.toString();
    }
}
