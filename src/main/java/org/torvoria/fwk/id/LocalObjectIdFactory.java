/*
 * In-process id factory. init sets the base URI from the "<name>.base.uri" setting, or builds a
 * localhost one if there is none, and must run before any create or parse call. createId draws
 * numbers from in-memory counters, kept per parent or per type, and wraps them in DefaultWavesId.
 * The parse methods hand this base URI to DefaultWavesId or DefaultComponentId.
 */
package org.torvoria.fwk.id;

import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.util.Args;

public class LocalObjectIdFactory extends ObjectIdFactory
{
    /**
     * Start value for unique ids.
     */
    public static final long ID_START_VALUE = 1024L;

    // - - -

    private String baseUri;
    /**
     * Holds one counter for each key chosen in newUniqueId; the map is concurrent so several
     * threads can draw ids at once.
     */
    private final ConcurrentMap<Object, AtomicLong> currentIds =
        new ConcurrentHashMap<>();

    // - - -

    @Override
    public void init(String name, Properties config) {
        super.init(name, config);

        Args.notNull(name, "name");

        /* retrieve the base URI or fake one */
        URL url = null;

        // A configured URI that cannot be parsed fails init instead of falling back to the
        // localhost form.
        String configuredUri =
            Configuration.getValue(name + ".base.uri");

        if (configuredUri != null) {
            try { url = new URL(configuredUri); }
            catch (Exception e) {
                throw new TechnicalException(
                    "Invalid base URI: " + configuredUri, e);
            }
        }

        if (url == null) {
            try {
                /* local, fake URI */
                String path = "/" + name;
                url = new URL("http", "localhost", path);
            }
            catch (Exception e) {
                throw new TechnicalException(e);
            }
        }

        this.baseUri = url.toString();
    }

    // - - -

    @Override
    public String getBaseUri() {
        return this.baseUri;
    }

    // - - -

    @Override
    public WavesId createId(IdType type, WavesId parent) {
        Args.notNull(type, "type");

        // Inheriting kinds need a parent and copy its number; the others draw a fresh one.
        long id = (type.inheritId ?
            Args.notNull(parent, "parent").localId() :
            newUniqueId(type, parent));

        return new DefaultWavesId(type, id, getBaseUri(), parent);
    }

    @Override
    public ComponentId createComponentId(ComponentType type,
        WavesId filter, WavesId stream) {

        return new DefaultComponentId(type, filter, stream);
    }


    // - - -

    @Override
    public WavesId parseId(IdType type, String id) {
        return new DefaultWavesId(type, id, null, getBaseUri());
    }

    @Override
    public WavesId parseUri(IdType type, String uri) {
        return new DefaultWavesId(type, null, uri, getBaseUri());
    }

    @Override
    public WavesId parseId(ComponentType type, String id) {
        return new DefaultComponentId(type, id, null, getBaseUri());
    }

    @Override
    public WavesId parseUri(ComponentType type, String uri) {
        return new DefaultComponentId(type, null, uri, getBaseUri());
    }

    // - - -

    protected long newUniqueId(IdType type, WavesId parent) {
        // A parent of the type's declared parent kind gets its own counter, so events under two
        // streams are numbered separately; otherwise one counter serves the whole type.
        Object key = ((parent != null && type.parent == parent.type()) ?
            parent :
            type);

        AtomicLong nextId = this.currentIds.get(key);

        if (nextId == null) {
            // Calling putIfAbsent and then get leaves racing threads on the same counter. A new
            // counter starts at 1024, so the first id returned is 1025.
            this.currentIds.putIfAbsent(key, new AtomicLong(ID_START_VALUE));
            nextId = this.currentIds.get(key);
        }

        return nextId.incrementAndGet();
    }
}
