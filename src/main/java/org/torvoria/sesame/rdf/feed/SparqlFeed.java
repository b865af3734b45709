/*
 * Runs a SPARQL CONSTRUCT query against a remote endpoint and returns the resulting statements as
 * a feed. The endpoint repository is created lazily by the first getData call and reused until
 * close shuts it down and clears it, after which a later getData builds a new one. Each getData
 * opens and closes its own connection, ignores lastUpdate and returns a new model, never null.
 * Equality and hash code depend only on the endpoint URL and the query.
 */
package org.torvoria.sesame.rdf.feed;

import java.net.URL;
import java.util.Date;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Model;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.QueryLanguage;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sparql.SPARQLRepository;
import org.openrdf.rio.helpers.StatementCollector;
import org.torvoria.fwk.time.TimeReference;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * A data feed that get its input from a SPARQL query  
 */
public class SparqlFeed implements StaticDataFeed {
	private static final long serialVersionUID = 1L;
	private final String id;
	private final String endpointUrl;
	private final String query;
	private final String user; 
	private final String password;
	private final int cacheDuration;
	/**
	 * Transient, so it is null after deserialization and getConnexion recreates it on demand.
	 */
	private transient Repository endpoint = null;
	/** Cached hash code, 0 when not computed yet (also after deserialization) */
	private transient int hashCode = 0;
	
	public SparqlFeed(String id, String endpointUrl, String query, int cacheDurationSeconds) {
        this(id, endpointUrl, query, null, null, cacheDurationSeconds);
    }
	
	public SparqlFeed(String id, String endpointUrl, String query, String user, String password, int cacheDurationSeconds) {
	    this.id = Args.notEmpty(id, "id");
		Args.notEmpty(endpointUrl, "endpointUrl");
		try {
		    // The URL is built only to validate the string; the string itself is kept for the
		    // repository.
		    new URL(endpointUrl);
		} catch (Exception e) {
		    throw new IllegalArgumentException(endpointUrl, e);
		}
		// The test is a case-insensitive substring match, needed because getData evaluates the
		// query as a graph query.
		if (!Args.notEmpty(query, "query").toLowerCase().contains("construct")) {
		    throw new IllegalArgumentException("SPARQL query shall be a CONSTRUCT: " + query);
		}
		Args.nonNegative(cacheDurationSeconds, "cacheDurationSeconds");
		this.endpointUrl = endpointUrl;
		this.query = query;
		this.user = user;
		this.password = password;
		this.cacheDuration = cacheDurationSeconds;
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
		Model m = new LinkedHashModel();
		final RepositoryConnection cnx = getConnexion();
		try {
    		final ValueFactory vf = cnx.getValueFactory();
    		final GraphQuery q = cnx.prepareGraphQuery(QueryLanguage.SPARQL, query);
    		// The current reference time is bound as a date literal to the wavesDt variable, so
    		// the query can filter on it.
    		q.setBinding("wavesDt", vf.createLiteral(new Date(TimeReference.millis())));
    		q.evaluate(new StatementCollector(m));
		} finally {
		    // Close failures are swallowed so they never hide an exception from the query itself.
		    try { cnx.close(); } catch (Exception e) {}
		}
		return m;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
	    if (endpoint != null) {
	        try { endpoint.shutDown(); } catch (Exception e) {}
	        endpoint = null;
	    }
	}
	
	@Override
	public String toString() {
	    return endpointUrl + " -> " + query;
	}

	@Override
	public int hashCode() {
	    if (hashCode == 0) {
	        // For example, an endpoint hash of 1 and a query hash of 2 give 65538; the sum may
	        // wrap, and a result of 0 is recomputed on each call.
	        hashCode = (endpointUrl.hashCode() << 16) + query.hashCode();
	    }
	    return hashCode;
	}

	@Override
	public boolean equals(Object o) {
	    boolean equals = false;
	    if (o instanceof SparqlFeed) {
	        SparqlFeed x = (SparqlFeed)o;
	        equals = this.endpointUrl.equals(x.endpointUrl) && this.query.equals(x.query);
	    }
	    return equals;
	}

    /**
     * Get or create the endpoint associated with this feed
     * @return a RepositoryConnection to the SPARQL endpoint
     */
	private RepositoryConnection getConnexion() throws OpenRDFException {
		if (endpoint == null) {
			SPARQLRepository r = new SPARQLRepository(endpointUrl);
			if(!StringUtils.isBlank(user)) {
				// Credentials are set only for a non-blank user; the password is passed as given.
				r.setUsernameAndPassword(user, password);
			}
			r.initialize();
			endpoint = r;
		}
		return endpoint.getConnection();
	}
}
