package org.torvoria.kafka.rdf;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.EventHandler;

/**
 * An {@link EventHandler} that push the received events to Kafka.
 * 
 * <p>Events are published using the stream IRI as topic ID and the event IRI as key message identifier.</p>
 * 
 * <p>Events are encoded using Google Protobuf, unless the property {@value KafkaConfig#KAFKA_DISABLE_PROTOBUF_PROP} is set to <kbd>true</kbd>.</p>
 */
public class KafkaEventWriter implements EventHandler {

    /**
     * Created in init and cleared in shutdown; process is only usable between the two.
     */
    private KafkaProducer<String,Object> producer;


    @Override
    public void init(String name, Properties config) {
        if (config == null) config = new Properties();
        // Works on a copy, so the caller's config does not receive the Kafka defaults.
        config = KafkaConfig.getDefaultConfig(config);
        this.producer = new KafkaProducer<>(config);
    }

    @Override
    public void shutdown() {
        this.producer.close();
        this.producer = null;
    }

    @Override
    public void process(Event<?> event) {
        if (event != null) {
            // The topic is the stream id and the key is the event id, as KafkaRdfConsumer
            // subscribes by stream id. Null events are dropped and the send result is not awaited.
            this.producer.send(new ProducerRecord<>(event.streamId().id(), event.id().id(), event));
        }
    }

}
