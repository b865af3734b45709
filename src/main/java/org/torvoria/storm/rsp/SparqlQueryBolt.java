/*
 * Storm bolt that runs a continuous SPARQL query over incoming streams. The constructor only
 * checks and keeps the settings. prepare builds and initialises a SparqlQueryExecutor from them,
 * each input tuple drives one query run for its stream and timestamp, and any result event is
 * emitted under this bolt's own stream ID. cleanup shuts the executor down.
 */
package org.torvoria.storm.rsp;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.tuple.Values;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.StreamDesc;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.sesame.rdf.RepositoryFactory;
import org.torvoria.sesame.rdf.feed.StaticDataFeed;
import org.torvoria.sesame.stream.SparqlQueryExecutor;

public class SparqlQueryBolt extends BaseRichBolt {
	
	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger();
	
	private final WavesId streamId;
	private final RepositoryFactory.RepositoryDescriptor repository;
	private final String sparqlQuery;
	private final Collection<StreamDesc> inputStreams;
	private final RdszContextResolver outResolver;
	private final Collection<StaticDataFeed> feeds;
	
	/**
	 * These fields are not serialized with the bolt; prepare sets them on the worker before any
	 * execute call.
	 */
	private transient String boltId;
	private transient OutputCollector collector;
	private transient SparqlQueryExecutor queryExecutor;
	
	
	public SparqlQueryBolt(
			final WavesId streamId,
			final RepositoryFactory.RepositoryDescriptor repository,
			final String sparqlQuery,
			final Collection<StreamDesc> inStreams,
			final RdszContextResolver outResolver) {
		this(streamId, repository, sparqlQuery, inStreams, outResolver, null);
	}

	
	public SparqlQueryBolt(
			final WavesId streamId,
			final RepositoryFactory.RepositoryDescriptor repository,
			final String sparqlQuery,
			final Collection<StreamDesc> inStreams,
			final RdszContextResolver outResolver,
			Collection<StaticDataFeed> staticFeeds) {
		this.streamId = Args.notNull(streamId, "streamId");
		this.repository = repository;
		this.sparqlQuery = Args.notNull(sparqlQuery, "sparqlQuery");
		this.inputStreams = Args.notEmpty(inStreams, "inStreams");
		this.outResolver = Args.notNull(outResolver, "outResolver");
		// A null feed list becomes empty, and the unmodifiable view stops the bolt from changing
		// the collection, though the caller can still change it.
		if (staticFeeds == null) 
			staticFeeds = Collections.emptyList();
		this.feeds = Collections.unmodifiableCollection(staticFeeds);
	}

		
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("streamId", "eventId", "timestamp", "eventData"));
	}

	
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		boltId = context.getThisComponentId();
		this.collector = collector;
		this.queryExecutor = new SparqlQueryExecutor(
				this.streamId, 
				this.repository, 
				this.sparqlQuery, 
				this.inputStreams, 
				this.outResolver,
				this.feeds);
		queryExecutor.init();
		log.info("[{}] Bolt initialized", boltId);
	}


	@Override
	public void execute(Tuple input) {
		// Input tuples must carry the timestamp and streamId fields, the same two fields that
		// StepTickBolt declares; a missing field makes the lookup throw.
		final long step = input.getLongByField("timestamp");
		final WavesId inStreamId = (WavesId)input.getValueByField("streamId");
		
		log.trace("[{}] Executing SPARQL query...", boltId);
		Event<?> evt = queryExecutor.execute(inStreamId, step);
		
		// A null result means the query produced nothing for this step, so nothing is emitted but
		// the input is still acked.
		if (evt != null)
			collector.emit(new Values(this.streamId, evt.id(), PrimitiveUtils.wrap(step), evt));
		
		collector.ack(input);
	}
	

	@Override
	public void cleanup() {
		super.cleanup();
		queryExecutor.shutdown();
	}

}
