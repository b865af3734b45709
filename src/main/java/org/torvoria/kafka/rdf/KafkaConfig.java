package org.torvoria.kafka.rdf;

import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.kafka.rdf.protobuf.ProtobufKafkaCodec;

/**
 * The Kafka(&reg;) configuration
 */
public class KafkaConfig {

    /**
     * The default host(s) for the Kafka broker(s)
     */
    public static final String KAFKA_DEFAULT_HOST = "localhost:9092";

    /**
     * Property to force serialization of events on Kafka using Java serialization (uses Protobuf by default)
     */
    public static final String KAFKA_DISABLE_PROTOBUF_PROP = "kafka.disable.protobuf";

    /**
     * Property to get the Kafka properties
     */
    public static final String KAFKA_BROKER_PROPERTIES = "kafka.broker.properties";

    /**
     * Bootstrap servers configuration
     */
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";


    /**
     * Holder of static helpers only; refusing construction keeps it from being instantiated, even
     * through reflection.
     */
    private KafkaConfig() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the Kafka broker(s) configured.
     *
     * @return the string to connect to the Kafka broker(s) using the <kbd>host:port</kbd> syntax
     * the default behavior is to connect on the <kbd>localhost:9092</kbd>
     */
    public static String getKafkaHosts(Properties props) {
        // Falls back to localhost:9092 when bootstrap.servers is not set according to
        // StringUtils.isSet.
        final String hosts = props.getProperty(BOOTSTRAP_SERVERS);
        return (StringUtils.isSet(hosts) ? hosts : KAFKA_DEFAULT_HOST);
    }

    /**
     * Returns a new Properties holding every entry of conf, then overwrites the broker and codec
     * entries, so values the caller gave for those keys are replaced. Both the older key names and
     * the ones KafkaProducer and KafkaConsumer read are written with the same broker and codec.
     */
    public static Properties getDefaultConfig(Properties conf) {
        final String codec = getMessageKafkaCodecClass().getName();

        // Copied rather than chained as defaults, which the Kafka clients do not read.
        Properties props = new Properties();
        props.putAll(conf);
        props.setProperty("metadata.broker.list", getKafkaHosts(conf));
        props.setProperty("key.serializer.class", "kafka.serializer.StringEncoder");
        props.setProperty("key.deserializer.class", "kafka.serializer.StringDecoder");
        props.setProperty("serializer.class", codec);
        props.setProperty("deserializer.class", codec);

        // The same codec class is used for both directions, so it must implement Serializer and
        // Deserializer.
        props.setProperty(BOOTSTRAP_SERVERS, getKafkaHosts(conf));
        props.setProperty("key.serializer", StringSerializer.class.getName());
        props.setProperty("key.deserializer", StringDeserializer.class.getName());
        props.setProperty("value.serializer", codec);
        props.setProperty("value.deserializer", codec);
        return props;
    }

    /**
     * Returns the Class to serialize RDSZ events on Kafka: Protobuf by default, or Java serialization
     * if {@value #KAFKA_DISABLE_PROTOBUF_PROP} is set
     *
     * @return the codec Class to encode/decode RDSZ events
     */
    public static Class<?> getMessageKafkaCodecClass() {
        //Kafka should use Protobuf by default
        return Configuration.getBoolean(KAFKA_DISABLE_PROTOBUF_PROP)
                ? JavaSerializationKafkaCodec.class
                : ProtobufKafkaCodec.class;
    }
}
