package org.torvoria.sesame.rdf.feed;

import java.io.Serializable;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Model;

/**
 * StaticDataFeed is the interface providing access to a set of static data.
 */
public interface StaticDataFeed extends Serializable {

	/**
	 * Get the feed identifier
	 * @return That identifier
	 */
	String id();

	/**
	 * Get this data feed refresh frequency
	 * 
	 * @return 0 if the data source should be cached indefinitely, or the expected 
	 * refresh rate, in seconds, of the feed.
	 */
	int getRefreshRate();
	
	/**
	 * Access to an updated model of this feed
	 * 
	 * @param lastUpdate Date of the last update, 0 is for a first fetch
	 * @return the set of facts extracted from this feed, possibly {@code null}
	 * if the feed has not been updated after {@code lastUpdate}
	 */
	Model getData(long lastUpdate) throws OpenRDFException;
	
	/**
	 * Initiates the closing of that interface.
	 */
	void close() ;
}
