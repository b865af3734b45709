/*
 * Null-tolerant helpers that roll back, close or shut down connections and repositories,
 * swallowing any exception so cleanup code cannot mask an earlier failure.
 */
package org.torvoria.sesame;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

public class RdfUtils
{
    /*
     * Not instantiable by design.
     */
    
    private RdfUtils() {
        // Throws so even reflective instantiation fails.
        throw new UnsupportedOperationException();        
    }
    
    public static final void rollback(RepositoryConnection c) {
        if (c != null) try {c.rollback();} catch (Exception e) {}
    }
    
    public static final void closeQuietly(RepositoryConnection c) {
        if (c != null) try {c.close();} catch (Exception e) {}
    }
    
    public static final void shutdownQuietly(Repository r) {
        if (r != null) try {r.shutDown();} catch (Exception e) {}                    
    }
}
