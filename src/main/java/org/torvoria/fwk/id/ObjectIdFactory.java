package org.torvoria.fwk.id;

import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.stream.LifeCycle;

/**
 * Builder of object identifiers specific to a WAVES RSP installation.
 *
 * Application interface to instantiate an ObjectIdFactory is a static query,
 * transmitted to an instance choosen from service providers. This mechanism
 * combined with client-oriented interface methods provides flexibility in
 * implementation, whilst hiding technical concerns from clients.
 */
public abstract class ObjectIdFactory implements LifeCycle
{
    /**
     * Not synchronized or volatile: concurrent first calls to getInstance can each run
     * selectAndConfigure and replace the instance.
     */
    private static ObjectIdFactory instance;
    private static final Logger log = LogManager.getLogger();

    // - - -

    protected ObjectIdFactory() {
    }

    // - - -

     /**
      * Returns the base URI defined for this installation.
      * @return an URI
      */
     public static String baseUri() {
         return getInstance().getBaseUri();
     }

     /**
      * Creates a new identifier, parentless.
      * @param type identifier type
      */
     public static WavesId newId(IdType type) {
         return newId(type, null);
     }

     /**
      * Creates a new identifier.
      * @param type identifier type
      * @param parent optional parent of the new identifier
      */
     public static WavesId newId(IdType type, WavesId parent) {
         return getInstance().createId(type, parent);
     }

     /**
      * Creates a new identifier for a component.
      * @param type identifier type
      * @param filter filter holding this component
      */
    public static ComponentId newComponentId(ComponentType type, WavesId filter) {
        return getInstance().createComponentId(type, filter);
    }

    /**
     * Creates a new identifier for a component.
     * @param type identifier type
     * @param filter filter holding this component
     * @param stream stream associated to this component
     */
    public static ComponentId newComponentId(ComponentType type, WavesId filter, WavesId stream) {
        return getInstance().createComponentId(type, filter, stream);
    }

    /**
     * Creates an identifier from its "short" id.
     * @param type identifier type
     * @param id identifier's short id
     */
    public static WavesId fromId(IdType type, String id) {
        return getInstance().parseId(type, id);
    }

    /**
     * Creates an identifier from its URI.
     * @param type identifier type
     * @param uri identifier's URI
     */
    public static WavesId fromUri(IdType type, String uri) {
        return getInstance().parseUri(type, uri);
    }

    /**
     * Creates a component identifier from its "short" id.
     * @param type identifier type
     * @param id identifier's short id
     */
    public static WavesId fromId(ComponentType type, String id) {
        return getInstance().parseId(type, id);
    }

    /**
     * Creates a component identifier from its URI.
     * @param type identifier type
     * @param uri identifier's URI
     */
    public static WavesId fromUri(ComponentType type, String uri) {
        return getInstance().parseUri(type, uri);
    }

    // - - -

    public abstract String getBaseUri();

    public WavesId createId(IdType type) {
        return createId(type, null);
    }

    public abstract WavesId createId(IdType type, WavesId parent);

    public ComponentId createComponentId(ComponentType type, WavesId filter) {
        return createComponentId(type, filter, null);
    }

    public abstract ComponentId createComponentId(ComponentType type, WavesId filter, WavesId stream);

    public abstract WavesId parseId(IdType type, String id);

    public abstract WavesId parseUri(IdType type, String uri);

    public abstract WavesId parseId(ComponentType type, String id);

    public abstract WavesId parseUri(ComponentType type, String uri);

    // - - -

    public static ObjectIdFactory getInstance() {
        // Lazily picks a provider from the default configuration on first use.
        if (instance == null)
            selectAndConfigure(null);

        return instance;
    }

    // - - -

    public static ObjectIdFactory selectAndConfigure(Properties props) {
        if (props == null)
            props = Configuration.getDefault();

        // The installation name becomes the factory name, which keys the "<name>.base.uri"
        // setting.
        String instName =
            props.getProperty("installation.name", "waves");

        /* first available provider */
        ObjectIdFactory provider;
        ObjectIdFactory selected = null;
        Iterator<ObjectIdFactory> iterator =
            ServiceLoader.load(ObjectIdFactory.class).iterator();

        // Only the first provider found by ServiceLoader is tried; if its init throws, the error
        // is logged and the local factory is used instead.
        if (iterator.hasNext()) {
            provider = iterator.next();

            try {
                provider.init(instName, props);
                selected = provider;

                log.info("Using Waves id. factory provider: {}",
                    provider.getClass().getSimpleName());
            }
            catch (Exception ex) {
                log.warn("Failed to initialize provider {}",
                    provider.getClass().getName(), ex);
            }
        }

        /* if no provider was actually installed, fall back to a default one */
        if (selected == null) {
            log.warn("No provider registered for {}. Using local id generation policy.",
                ObjectIdFactory.class.getName());

            provider = new LocalObjectIdFactory();
            provider.init(instName, props);
            selected = provider;
        }

        instance = selected;
        return instance;
    }
}
