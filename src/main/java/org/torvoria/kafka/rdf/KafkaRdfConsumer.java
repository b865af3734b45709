package org.torvoria.kafka.rdf;

import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.id.DefaultWavesId;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.EventHandler;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.rdf.RepositoryFactory;
import org.torvoria.sesame.stream.EventLogger;
import org.torvoria.sesame.stream.StoreEventWriter;

/**
 * Consumes RDF events from a Kafka topic (i.e. a stream) and it passes them to an {@link EventHandler}.
 * 
 * <p>The consumer also configures a Kafka <i>consumer group</i> with the following name pattern:
 * <pre><code>&lt;STREAM_ID&gt;-&lt;CONSUMER_ID&gt;</code></pre>
 * </p>
 *
 */
public class KafkaRdfConsumer implements Runnable {

    /**
     * Key for configuring the backend repository when parsing events
     */
    public static final String RDF_STORE_PARAM = "rdfStore";

    /**
     * Key for configuring the output file path
     */
    public static final String OUTPUT_FILE_PARAM = "outputFile";

    /**
     * Key for configuring the output format
     */
    public static final String OUTPUT_FORMAT_PARAM = "outputFormat";


    /**
     * Used when the consumer id is null or blank; the group then becomes "<stream id>-logger".
     */
    private static final String DEFAULT_CONSUMER_ID = "logger";

    /**
     * Poll timeout in milliseconds. It also bounds how long shutdown waits for the loop to see the
     * stop flag, besides the handler's own time.
     */
    private static final long MSG_POLL_DELAY = 5000;


    private static final Logger log = LogManager.getLogger();


    private final WavesId id;
    private final String consumerGroup;
    private final EventHandler out;
    private final Properties props;
    private final KafkaConsumer<String, Object> consumer;

    /**
     * Written by shutdown on the caller's thread and read by the loop in run.
     */
    private volatile boolean stopped = false;
    private Thread thread;



    /**
     * Creates a new consumer for the specified stream id and consumer id, using the Turtle syntax
     * to log the RDF events, and directly connecting to the Kafka broker without configuring additional
     * RDF context resolution.
     *
     * @param streamId the ID of the stream to be consumed
     * @param consumerId the ID of the consumer to be attached to that stream
     *
     * @see #KafkaRdfConsumer(org.torvoria.fwk.id.WavesId, java.lang.String)
     */
    public KafkaRdfConsumer(long streamId, String consumerId) {
        this(new DefaultWavesId(IdType.Stream, streamId, ObjectIdFactory.baseUri()), consumerId);
    }

    /**
     * Creates a new consumer for the specified stream id and consumer id, using the Turtle syntax
     * to log the RDF events, and directly connecting to the Kafka broker without configuring additional
     * RDF context resolution.
     *
     * @param streamId the ID of the stream to be consumed
     * @param consumerId the ID of the consumer to be attached to that stream
     *
     * @see #KafkaRdfConsumer(org.torvoria.fwk.id.WavesId, java.lang.String, org.torvoria.fwk.rdf.RdfFormat, org.torvoria.fwk.rdf.rdsz.RdszContextResolver)
     */
    public KafkaRdfConsumer(WavesId streamId, String consumerId) {
        this(streamId, consumerId, RdfFormat.Turtle, null);
    }

    /**
     * Creates a new consumer to consume all events published to the specified stream id with the consumer id, using
     * the specified RDF syntax to write the events, and the specified {@link RdszContextResolver} to connect to
     * any required remote repository.
     *
     * @param streamId the ID of the stream to be consumed
     * @param consumerId the ID of the consumer to be attached to that stream (may be {@code null} or blank to use
     * the default ID)
     * @param format the RDF format to be used to serialize the received events (may be {@code null} to look in
     * the configuration parameters {@value #OUTPUT_FORMAT_PARAM})
     * @param resolver the resolver that will be used to connect to the remote repositories (may be {@code null})
     *
     * @see #KafkaRdfConsumer(org.torvoria.fwk.id.WavesId, java.lang.String, org.torvoria.fwk.rdf.RdfFormat, org.torvoria.fwk.rdf.rdsz.RdszContextResolver, java.util.Properties)
     */
    public KafkaRdfConsumer(WavesId streamId, String consumerId, RdfFormat format, RdszContextResolver resolver) {
        this(streamId, consumerId, format, resolver, new Properties());
    }

    /**
     * Creates a new consumer to consume all events published to the specified stream id with the consumer id, using
     * the specified RDF syntax to write the events, and the specified {@link RdszContextResolver} to connect to
     * any required remote repository.
     *
     * @param streamId the ID of the stream to be consumed
     * @param consumerId the ID of the consumer to be attached to that stream (may be {@code null} or blank to use
     * the default ID)
     * @param format the RDF format to be used to serialize the received events (may be {@code null} to look in
     * the configuration parameters {@value #OUTPUT_FORMAT_PARAM})
     * @param resolver the resolver that will be used to connect to the remote repositories (may be {@code null})
     * @param props the configuration parameters, where Kafka configuration properties should be defined (e.g. the Kafka
     * brokers)
     *
     * @see #KafkaRdfConsumer(org.torvoria.fwk.id.WavesId, java.lang.String, org.torvoria.fwk.stream.EventHandler, java.util.Properties)
     */
    public KafkaRdfConsumer(WavesId streamId, String consumerId, RdfFormat format, RdszContextResolver resolver, Properties props) {
        // The default handler reads its parameters from props before the Kafka defaults are merged
        // into it.
        this(streamId, consumerId, getDefaultHandler(streamId, format, resolver, props), props);
    }

    /**
     * Creates a new consumer to consume all events published to the specified stream id with the consumer id, and
     * using the specified event handler to process the events.
     *
     * @param streamId the ID of the stream to be consumed
     * @param consumerId the ID of the consumer to be attached to that stream (may be {@code null} or blank to use
     * the default ID)
     * @param out the event handler that will receive each observed RDF event published on the topic (the handler might
     * also start some other thread to process the observed events in a non-blocking flow)
     * @param props the configuration parameters, where Kafka configuration properties should be defined (e.g. the Kafka
     * brokers)
     */
    public KafkaRdfConsumer(WavesId streamId, String consumerId, EventHandler out, Properties props) {
        this.id = Args.notNull(streamId, "streamId");

        this.out = Args.notNull(out, "out");

        Args.notNull(props, "props");

        // Blank ids fall back to the default. For stream "s1" and consumer " x ", the group is
        // "s1-x".
        consumerId = StringUtils.trimToNull(consumerId);
        if (consumerId == null) consumerId = DEFAULT_CONSUMER_ID;
        this.consumerGroup = this.id.id() + '-' + consumerId;
        // This modifies the caller's props in place, and the broker and codec entries replace any
        // the caller gave.
        props.putAll(KafkaConfig.getDefaultConfig(props));
        // An explicit group.id takes precedence over the derived group name.
        if (props.getProperty("group.id") == null)
            props.setProperty("group.id", this.consumerGroup);
        // Offsets are committed automatically every 1000 ms; run never commits them itself.
        props.setProperty("enable.auto.commit", "true");
        props.setProperty("auto.commit.interval.ms", "1000");
        props.setProperty("session.timeout.ms", "30000");
        props.setProperty("auto.create.topics.enable", "true");
        props.setProperty("num.partitions", "1");
        props.setProperty("default.replication.factor", "1");
        // These merged props are also what the handler receives in start.
        this.props = props;

        this.consumer = new KafkaConsumer<>(props);
    }



    /**
     * Starts consuming the stream in a dedicated {@link Thread}.
     */
    public void start() {
        // The handler is initialised on the caller's thread before the consumer thread exists, so
        // init errors surface from start.
        this.out.init(this.props);
        this.thread = new Thread(this, this.consumerGroup);
        // As a daemon thread it does not keep the JVM alive. Without shutdown, the finally block
        // in run may never execute.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Shuts the consumer down, once the records already polled have reached the handler, which the
     * consumer thread then shuts down.
     */
    public void shutdown() {
        // Waits for run to leave its loop, which can take up to one poll timeout. If interrupted,
        // the interrupt flag is restored.
        this.stopped = true;
        try {
            if (this.thread != null)
                this.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void run() {
        try {
            log.info("Starting Kafka RDF consumer for stream {}", this.id);
            // The topic name is the stream id, matching the topic KafkaEventWriter sends to.
            this.consumer.subscribe(Arrays.asList(this.id.id()));
            while (!this.stopped) {
                ConsumerRecords<String, Object> records = this.consumer.poll(MSG_POLL_DELAY);
                for (ConsumerRecord<String,Object> record : records) {
                    // A value that is not an Event throws ClassCastException, which ends the loop
                    // and goes to the finally block.
                    this.out.process((Event<?>)record.value());
                }
            }
        } finally {
            log.info("Stopping Kafka RDF consumer for stream {}", this.id);
            // The consumer is closed on the thread that polled it, as KafkaConsumer is not meant
            // for access from several threads. The handler is shut down only after that.
            this.consumer.close();
            this.out.shutdown();
        }
    }


    /**
     * A non-blank rdfStore parameter selects a store writer. Otherwise an EventLogger is built,
     * taking its format from the parameters when none is given, plus an output file.
     */
    private static EventHandler getDefaultHandler(WavesId streamId, RdfFormat format, RdszContextResolver resolver, Properties props) {
        EventHandler h = null;

        //check if we have a 'rdfStore' parameter
        String repositoryId = getParameter(props, streamId, RDF_STORE_PARAM);
        if (!StringUtils.isBlank(repositoryId)) {
            RepositoryFactory.RepositoryDescriptor desc = new RepositoryFactory.RepositoryDescriptor(repositoryId, props);
            h = new StoreEventWriter(RepositoryFactory.getRepository(desc), resolver, (String)null);

        } else {
            if (format == null)
                format = RdfFormat.fromString(getParameter(props, streamId, OUTPUT_FORMAT_PARAM));

            h = new EventLogger(format, getParameter(props, streamId, OUTPUT_FILE_PARAM), resolver);
        }

        return h;
    }


    private static String getParameter(Properties p, WavesId id, String key) {
        Args.notNull(p, "p");
        Args.notNull(id, "id");
        // Looks up "<stream id>.kafka.<key>", e.g. "s1.kafka.rdfStore". It yields null when the
        // key is absent or blank.
        return StringUtils.trimToNull(p.getProperty(id.id() + ".kafka." + Args.notEmpty(key, "key")));
    }

}
