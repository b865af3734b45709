/*
 * Turns input stream ids and one output stream id into a Storm topology whose parameters all come
 * from the Configuration. For each input, a spout feeds both a windowing bolt writing into a Redis
 * rolling buffer and a step tick bolt; the query bolt listens to every tick bolt and reads the
 * same buffers through StreamDesc objects, and its results go to one output bolt. Add inputs with
 * inputStream before submit, which builds the topology.
 */
package org.torvoria.storm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.StormSubmitter;
import org.apache.storm.kafka.KafkaSpout;
import org.apache.storm.kafka.SpoutConfig;
import org.apache.storm.kafka.ZkHosts;
import org.apache.storm.kafka.bolt.KafkaBolt;
import org.apache.storm.kafka.bolt.selector.DefaultTopicSelector;
import org.apache.storm.topology.BoltDeclarer;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.IRichSpout;
import org.apache.storm.topology.TopologyBuilder;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.id.ComponentType;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.stream.DeserializedRdfEvent;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.StreamDesc;
import org.torvoria.fwk.time.Time;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.kafka.rdf.KafkaConfig;
import org.torvoria.redis.rdf.rdsz.RedisRdszContextCache;
import org.torvoria.redis.rdf.rdsz.RedisRollingBuffer;
import org.torvoria.sesame.rdf.RepositoryFactory;
import org.torvoria.sesame.rdf.feed.RdfDocumentFeed;
import org.torvoria.sesame.rdf.feed.SparqlFeed;
import org.torvoria.sesame.rdf.feed.StaticDataFeed;
import org.torvoria.sesame.stream.SesameEvent;
import org.torvoria.storm.kafka.RdfEventMultiScheme;
import org.torvoria.storm.kafka.TupleToMessageMapper;
import org.torvoria.storm.rdf.RawRdfSpout;
import org.torvoria.storm.rdf.RdfOutputterBolt;
import org.torvoria.storm.rdf.sesame.RdfSpout;
import org.torvoria.storm.rsp.EventKryoSerializer;
import org.torvoria.storm.rsp.SparqlQueryBolt;
import org.torvoria.storm.rsp.StepTickBolt;
import org.torvoria.storm.rsp.WindowingBolt;

/**
 * Builds the Storm topology of a filter from the Waves configuration: per input stream an input
 * adapter, a windowing bolt and a step tick bolt; then the SPARQL query bolt and the output
 * adapter. A filter takes its output stream's number.
 */
public class FilterBuilder {

	private final static Logger log = LogManager.getLogger();

	private final WavesId outStream;
	private final WavesId filter;
	/**
	 * Kept in the order inputStream is called, duplicates included.
	 */
	private final Collection<WavesId> inStreams = new LinkedList<>();

	public FilterBuilder(WavesId outStream) {
		this.outStream = Args.notNull(outStream, "outStream");
		// Derived from the output stream, this id names the topology and prefixes the filter's
		// configuration keys.
		this.filter = ObjectIdFactory.newId(IdType.Filter, outStream);
	}

	public FilterBuilder inputStream(WavesId stream) {
		inStreams.add(Args.notNull(stream, "stream"));
		return this;
	}

	/**
	 * Submits the topology to the cluster when launched by "storm jar", else runs it in an
	 * in-process local cluster, which is returned.
	 */
	public LocalCluster submit() throws Exception {
		Config conf = new Config();
		Configuration cfg = Configuration.getDefault();
		// Every configuration key, defaults included, is copied into the Storm config handed to
		// the topology's components.
		for (String k : cfg.stringPropertyNames())
			conf.put(k, cfg.getProperty(k));
		// Events passed between components are written by EventKryoSerializer for these three
		// classes.
		conf.registerSerialization(RdfEvent.class, EventKryoSerializer.class);
		conf.registerSerialization(DeserializedRdfEvent.class, EventKryoSerializer.class);
		conf.registerSerialization(SesameEvent.class, EventKryoSerializer.class);

		if (System.getProperty("storm.jar") != null) {
			StormSubmitter.submitTopology(filter.id(), conf, build().createTopology());
			return null;
		}
		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology(filter.id(), conf, build().createTopology());
		return cluster;
	}

	private TopologyBuilder build() {
		TopologyBuilder b = new TopologyBuilder();
		// Both are required, read from "<filter id>.window" and "<filter id>.step"; a missing one
		// stops the build.
		long window = Time.seconds(Time.parseDuration(getParameter(filter.id(), "window")));
		long step = Time.seconds(Time.parseDuration(getParameter(filter.id(), "step")));
		String queryId = componentId(ComponentType.CSparqlProcessor, null);

		Collection<StreamDesc> streams = new LinkedList<>();
		Collection<String> ticks = new LinkedList<>();
		for (WavesId s : inStreams) {
			String inId = componentId(ComponentType.QueueConsumer, s);
			b.setSpout(inId, inputAdapter(inId, s));

			// The buffer is keyed by filter and stream, and the same object goes into the
			// StreamDesc below, so the query bolt reads the window the windowing bolt fills.
			RedisRollingBuffer buffer = new RedisRollingBuffer(
					ObjectIdFactory.newComponentId(ComponentType.RollingBuffer, filter, s), window);
			b.setBolt(componentId(ComponentType.StreamWindowMgr, s), new WindowingBolt(buffer)).shuffleGrouping(inId);

			String tickId = componentId(ComponentType.StreamStepTick, s);
			// Both the windowing and the tick bolt subscribe to the same spout, each with shuffle
			// grouping.
			b.setBolt(tickId, new StepTickBolt(s, step)).shuffleGrouping(inId);
			ticks.add(tickId);

			streams.add(new StreamDesc(s, buffer, new RedisRdszContextCache(s)));
		}

		// Optional; when set it becomes a repository descriptor built with the default
		// configuration, else the query runs without an RDF store.
		String store = Configuration.getValue(filter.id() + ".rdfStore");
		SparqlQueryBolt query = new SparqlQueryBolt(outStream,
				StringUtils.isSet(store) ? new RepositoryFactory.RepositoryDescriptor(store, Configuration.getDefault()) : null,
				getParameter(filter.id(), "query"), streams, new RedisRdszContextCache(outStream), staticFeeds());
		BoltDeclarer q = b.setBolt(queryId, query);
		// The query bolt receives the ticks of every input stream.
		for (String t : ticks)
			q.shuffleGrouping(t);

		String outId = componentId(ComponentType.QueueProducer, null);
		b.setBolt(outId, outputAdapter(outId)).shuffleGrouping(queryId);
		log.info("Filter {}: streams {} -> {}", filter.id(), inStreams, outStream);
		return b;
	}

	private IRichSpout inputAdapter(String id, WavesId stream) {
		// Any value, even an empty one, for this component's input folder parameter picks the
		// file-based spout; otherwise a Kafka spout reads the topic named after the stream.
		if (Configuration.getValue(id + '.' + RawRdfSpout.INPUT_FOLDER_PARAM) != null)
			return new RdfSpout(stream, new RedisRdszContextCache(stream));

		// ZooKeeper hosts come from "zookeeper.hosts"; offsets are kept under the "/waves" root
		// with the component id as consumer id.
		SpoutConfig spout = new SpoutConfig(new ZkHosts(getParameter("zookeeper", "hosts")), stream.id(), "/waves", id);
		spout.scheme = new RdfEventMultiScheme();
		return new KafkaSpout(spout);
	}

	private IRichBolt outputAdapter(String id) {
		// Any value for this component's output file parameter picks the file outputter; otherwise
		// results go to the Kafka topic named after the output stream.
		if (Configuration.getValue(id + '.' + RdfOutputterBolt.OUTPUT_FILE_PARAM) != null)
			return new RdfOutputterBolt(new RedisRdszContextCache(outStream, (String) null, -1, true));

		Properties producer = new Properties();
		producer.setProperty(KafkaConfig.BOOTSTRAP_SERVERS, KafkaConfig.getKafkaHosts(Configuration.getDefault()));
		return new KafkaBolt<String, Object>()
				.withProducerProperties(KafkaConfig.getDefaultConfig(producer))
				.withTopicSelector(new DefaultTopicSelector(outStream.id()))
				.withTupleToKafkaMapper(new TupleToMessageMapper());
	}

	/**
	 * Feeds named in "&lt;filter&gt;.staticFeeds": "&lt;feed&gt;.url" gives an RDF document,
	 * "&lt;feed&gt;.endpoint" with "&lt;feed&gt;.query" a SPARQL CONSTRUCT; "&lt;feed&gt;.refresh"
	 * is in seconds, 0 (read once) by default.
	 */
	private Collection<StaticDataFeed> staticFeeds() {
		Collection<StaticDataFeed> feeds = new ArrayList<>();
		String names = Configuration.getValue(filter.id() + ".staticFeeds");
		if (StringUtils.isSet(names)) {
			// Names are split on commas with surrounding spaces: " a , b" becomes "a" and "b".
			for (String f : names.trim().split("\\s*,\\s*")) {
				// A refresh value that is not an integer makes parseInt throw and stops the build.
				int refresh = Integer.parseInt(Configuration.getValue(f + ".refresh", "0"));
				String url = Configuration.getValue(f + ".url");
				// A url picks a document feed; without one, endpoint and query are both required.
				feeds.add((url != null) ?
						new RdfDocumentFeed(f, url, refresh) :
						new SparqlFeed(f, getParameter(f, "endpoint"), getParameter(f, "query"), refresh));
			}
		}
		return feeds;
	}

	private String componentId(ComponentType type, WavesId stream) {
		return ObjectIdFactory.newComponentId(type, filter, stream).id();
	}

	private static String getParameter(String owner, String key) {
		String k = owner + '.' + key;
		// For example getParameter("zookeeper", "hosts") needs a non-empty "zookeeper.hosts"
		// value; the message handed to Args.notEmpty names the key.
		return Args.notEmpty(Configuration.getValue(k), "Missing configuration property: " + k);
	}
}
