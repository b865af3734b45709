/*
 * Replays RDF events parsed from files into Kafka for one stream, on a thread of its own. The
 * constructor prepares the file parser and the event writer. start() initialises the resolver and
 * launches run(), which takes events from the parser and hands each to the writer. It stops once
 * the parser is done or shutdown() sets the stop flag. The writer is closed when run() ends, so an
 * instance publishes for a single run.
 */
package org.torvoria.kafka.rdf;

import java.io.File;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.util.Args;
import org.torvoria.sesame.stream.RdfFileEventParser;

/**
 * A Kafka Producer that pushes to Kafka the events of a RDSZ stream read from files by a
 * {@link RdfFileEventParser}, configured with an event rate.
 *
 */
public class KafkaFileRdfProducer implements Runnable {

    /**
     * Input parameter for the directory where the input files are located
     */
    public static final String INPUT_FOLDER_PARAM = "kafka.inputFolder";

    /**
     * Input parameter for the pattern to match the RDF file names
     */
    public static final String INPUT_PATTERN_PARAM = "kafka.inputPattern";

    /**
     * Input parameter for the delay between event pushes
     */
    public static final String EVENT_RATE_PARAM = "kafka.eventRate";


    private static final Logger log = LogManager.getLogger();


    private final WavesId id;
    private final RdszContextResolver resolver;
    private final Properties props;
    private final RdfFileEventParser parser;
    private final KafkaEventWriter eventWriter;

    /**
     * Volatile so that the flag set by shutdown() on another thread is seen by the loop in run().
     */
    private volatile boolean stopped = false;


    public KafkaFileRdfProducer(WavesId streamId, File filePath, String filePattern, int eventRateSeconds) {
        this(streamId, filePath, filePattern, eventRateSeconds, null, null);
    }

    /**
     * The folder, pattern and rate come from props under keys prefixed by the stream id. A
     * non-numeric rate makes Integer.parseInt throw NumberFormatException.
     */
    public KafkaFileRdfProducer(WavesId streamId, RdszContextResolver resolver, Properties props) {
        this(streamId, new File(getParameter(props, streamId, INPUT_FOLDER_PARAM)),
                getParameter(props, streamId, INPUT_PATTERN_PARAM),
                Integer.parseInt(getParameter(props, streamId, EVENT_RATE_PARAM)),
                resolver, props);
    }

    public KafkaFileRdfProducer(WavesId streamId, File filePath, String filePattern, int eventRateSeconds, RdszContextResolver resolver, Properties props) {
        this.id = Args.notNull(streamId, "streamId");

        this.resolver = resolver;

        this.parser = new RdfFileEventParser(streamId, filePath, filePattern, eventRateSeconds, resolver);
        // The parser is initialised here, before start(), while the resolver is only initialised
        // in start().
        this.parser.init();

        // A null props becomes an empty set, so the writer falls back to the Kafka defaults, such
        // as localhost:9092 as broker.
        if (props == null) props = new Properties();
        this.props = props;

        this.eventWriter = new KafkaEventWriter();
        this.eventWriter.init(this.props);
    }


    /**
     * Starts a new producer in a {@link Thread}.
     */
    public void start() {
        if (this.resolver != null) this.resolver.init(this.props);
        new Thread(this, this.id.id() + "-KafkaProducer").start();
    }

    /**
     * Shuts the producer down
     */
    public void shutdown() {
        // Only sets the flag. The loop sees it after its current event and sleep, and the writer
        // is closed by the thread in run(), not here.
        this.stopped = true;
        if (this.resolver != null) this.resolver.shutdown();
    }

    @Override
    public void run() {
        try {
            log.info("Starting Kafka RDF producer for stream {}", this.id);
            while (!this.parser.isDone() && !this.stopped) {
                RdfEvent evt = (RdfEvent) this.parser.nextEvent();
                if (evt != null) this.eventWriter.process(evt);

                try {
                    // A fixed 500 ms pause between parser calls; an interrupt is ignored and the
                    // loop goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
        } finally {
            log.info("Stopping Kafka RDF producer for stream {}", this.id);
            this.eventWriter.shutdown();
        }
    }


    private static String getParameter(Properties p, WavesId id, String key) {
        // For example, stream id "s1" with INPUT_FOLDER_PARAM gives the key
        // "s1.kafka.inputFolder".
        key = Args.notNull(id, "id").id() + '.' + Args.notEmpty(key, "key");
        return Args.notEmpty(Args.notNull(p, "p").getProperty(key), key);
    }

}
