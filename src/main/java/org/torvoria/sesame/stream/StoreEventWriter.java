/*
 * Stores stream events into an RDF repository. Calls to process only add events to a shared queue.
 * Five daemon worker threads, started by init, take events from the queue and hand each one to
 * append. For an RDF event, append parses the serialized data, passing the RDSZ resolver to the
 * parser when one is set; for a Sesame event, it uses the statements the event already carries. It
 * then adds those statements to the repository under the context the ContextResolver picks. Events
 * offered before init stay queued until the workers start, and shutdown interrupts the workers.
 */
package org.torvoria.sesame.stream;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.ParserConfig;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.EventHandler;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.RdfUtils;
import org.torvoria.sesame.rdf.RdfParser;
import org.torvoria.sesame.rdf.rdsz.RdszParser;

public class StoreEventWriter implements EventHandler {

    public interface ContextResolver {
        /**
         * Returns the desired triplestore context where triples from the given
         * event should be uploaded to, or <code>null</code> to use the default context.
         *
         * @param e the inbound event, never <code>null</code>
         * @param vf the destination triple store value factory, never <code>null</code>
         * @return a triplestore context URI or <code>null</code> for default context
         */
        URI getContext(Event<?> e, ValueFactory vf);
    }

    private static final Logger log = LogManager.getLogger();

    private final Repository rdfStore;
    private final RdszContextResolver rdszResolver;
    private final ContextResolver ctxResolver;

    /**
     * Unbounded queue shared by callers of process and by the worker threads, so offer never
     * blocks and never reports a full queue.
     */
    private final BlockingQueue<Event<?>> pendingEvents = new LinkedBlockingQueue<>();
    private final Collection<Thread> threadPool = new LinkedList<>();

    public StoreEventWriter(Repository rdfStore) {
        this(rdfStore, null, "");
    }

    public StoreEventWriter(Repository rdfStore, String context) {
        this(rdfStore, null, context);
    }

    /**
     * A null or blank context gives a null resolver, which the main constructor turns into the
     * default context; otherwise the trimmed text becomes a fixed context URI, so " urn:g "
     * uploads into urn:g.
     */
    public StoreEventWriter(Repository rdfStore, RdszContextResolver rdszResolver, String context) {
        this(
            rdfStore,
            rdszResolver,
            StringUtils.trimToNull(context) == null ?
                null :
                new FixedContextResolver(ValueFactoryImpl.getInstance().createURI(context.trim()))
            );
    }

    public StoreEventWriter(Repository rdfStore, ContextResolver ctxResolver) {
        this(rdfStore, null, ctxResolver);
    }

    public StoreEventWriter(Repository rdfStore, RdszContextResolver rdszResolver, ContextResolver ctxResolver) {
        this.rdfStore = Args.notNull(rdfStore, "rdfStore");
        this.rdszResolver = rdszResolver;
        // Replacing a null resolver with one that returns null lets append call getContext without
        // a null check.
        this.ctxResolver = ctxResolver != null ? ctxResolver : new NullContextResolver();
    }

    @Override
    public void init(String name, Properties config) {
        // The RDSZ resolver is initialized before any worker starts, so it is ready the first time
        // append parses RDSZ data.
        if(rdszResolver != null) {
            rdszResolver.init(config);
        }

        final int threadPoolSize = 5;
        for(int i = 0; i < threadPoolSize; i++) {
            final Thread t = new Thread(
                    () -> {
                        boolean running = true;
                        while(running) {
                            try {
                                append(pendingEvents.take());
                            } catch(InterruptedException e) {
                                running = false;
                            }
                        }
                    },
                    "Async" + getClass().getSimpleName() + "-" + (i + 1)
                );
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            t.setDaemon(true);
            t.start();
            threadPool.add(t);
        }
    }

    @Override
    public void shutdown() {
        if(rdszResolver != null) {
            rdszResolver.shutdown();
        }
        // Once a worker is interrupted, its next take throws and the loop ends, so events still
        // left in the queue are not written.
        for(Thread t : threadPool) {
            t.interrupt();
        }
    }

    @Override
    public void process(Event<?> event) {
        pendingEvents.offer(event);
    }

    /**
     * Synchronously appends an event into the RDF store
     *
     * @param event the event to store
     */
    protected final void append(Event<?> event) {
        // Stays null when parsing fails or the event type is not supported, and the upload step is
        // then skipped.
        Collection<Statement> payload = null;

        if(event instanceof RdfEvent) {
            RdfEvent r = (RdfEvent)event;
            try {
                ParserConfig cfg = new ParserConfig();
                if(rdszResolver != null) {
                    // The RDSZ parser receives the context resolver through the parser
                    // configuration rather than through a constructor.
                    cfg.set(RdszParser.RDSZ_CONTEXT_RESOLVER, rdszResolver);
                }
                payload = new RdfParser().parse(r.format(), r.data(), cfg);
            } catch(Exception e) {
                log.fatal("Failed to parse {} data from event {}", r.format(), r.id(), e);
            }
        } else if(event instanceof SesameEvent) {
            payload = ((SesameEvent)event).payload();
        } else if(event != null) {
            log.warn("Unsupported event type {}", event.getClass().getSimpleName());
        }

        if(payload != null) {
            RepositoryConnection cnx = null;
            try {
                cnx = rdfStore.getConnection();
                // The context is resolved per event with the connection's own value factory; a
                // null context adds the statements to the default context.
                cnx.add(payload, ctxResolver.getContext(event, cnx.getValueFactory()));
            } catch(Exception e) {
                log.fatal("Failed to upload event triples into RDF store", e);
                // On failure the connection is rolled back, and the finally block closes it on
                // both the success and failure paths.
                RdfUtils.rollback(cnx);
            } finally {
                RdfUtils.closeQuietly(cnx);
            }
        }
    }

    private static final class NullContextResolver implements ContextResolver {
        public NullContextResolver() {
            super();
        }

        @Override
        public URI getContext(Event<?> event, ValueFactory vf) {
            return null;
        }
    }

    private static final class FixedContextResolver implements ContextResolver {
        private final URI context;

        public FixedContextResolver(URI context) {
            this.context = Args.notNull(context, "context");
        }

        @Override
        public URI getContext(Event<?> event, ValueFactory vf) {
            return context;
        }
    }
}
