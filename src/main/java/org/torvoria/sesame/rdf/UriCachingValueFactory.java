/*
 * Wraps another ValueFactory so that repeated URI strings share one URI object, while literals,
 * blank nodes and statements are made by the delegate on every call. The URI cache is a
 * size-bounded, least-recently-used map guarded by its own lock.
 */
package org.torvoria.sesame.rdf;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.torvoria.fwk.util.Args;

/**
 * A value factory that hands back the same URI object for a URI string it has already made; the
 * least recently used URIs are dropped past {@value #MAX_CACHED_URIS}. Everything else is
 * delegated.
 */
public class UriCachingValueFactory implements ValueFactory
{
    public static final int MAX_CACHED_URIS = 4096;

    private final ValueFactory delegate;
    /**
     * With accessOrder set to true, entries run from least to most recently read or written, so
     * the eldest is the least recently used; 256 only sets the starting table size.
     */
    private final Map<String, URI> uris = new LinkedHashMap<String, URI>(256, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, URI> eldest) {
            // Runs after each insertion: the 4097th distinct URI evicts the least recently used
            // entry, so after each put the map holds at most 4096.
            return size() > MAX_CACHED_URIS;
        }
    };

    public UriCachingValueFactory(ValueFactory delegate) {
        this.delegate = Args.notNull(delegate, "delegate");
    }

    @Override
    public URI createURI(String uri) {
        // The lock is needed for hits too, because a lookup in an access-ordered LinkedHashMap
        // moves the entry and so changes the map.
        synchronized (uris) {
            // A miss calls the delegate once under the lock and stores its result; if the delegate
            // returns null, nothing is cached.
            return uris.computeIfAbsent(uri, delegate::createURI);
        }
    }

    @Override
    public URI createURI(String namespace, String localName) {
        return createURI(namespace + localName);
    }

    @Override
    public BNode createBNode() {
        return delegate.createBNode();
    }

    @Override
    public BNode createBNode(String nodeID) {
        return delegate.createBNode(nodeID);
    }

    @Override
    public Literal createLiteral(String label) {
        return delegate.createLiteral(label);
    }

    @Override
    public Literal createLiteral(String label, String language) {
        return delegate.createLiteral(label, language);
    }

    @Override
    public Literal createLiteral(String label, URI datatype) {
        return delegate.createLiteral(label, datatype);
    }

    @Override
    public Literal createLiteral(boolean value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(byte value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(short value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(int value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(long value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(float value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(double value) {
        return delegate.createLiteral(value);
    }

    @Override
    public Literal createLiteral(XMLGregorianCalendar calendar) {
        return delegate.createLiteral(calendar);
    }

    @Override
    public Literal createLiteral(Date date) {
        return delegate.createLiteral(date);
    }

    @Override
    public Statement createStatement(Resource subject, URI predicate, Value object) {
        return delegate.createStatement(subject, predicate, object);
    }

    @Override
    public Statement createStatement(Resource subject, URI predicate, Value object, Resource context) {
        return delegate.createStatement(subject, predicate, object, context);
    }
}
