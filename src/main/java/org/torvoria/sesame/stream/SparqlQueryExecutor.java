package org.torvoria.sesame.stream;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.query.QueryLanguage;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.stream.StreamDesc;
import org.torvoria.fwk.time.Time;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.sesame.RdfUtils;
import org.torvoria.sesame.rdf.RdfParser;
import org.torvoria.sesame.rdf.RepositoryFactory;
import org.torvoria.sesame.rdf.RepositoryFactory.RepositoryDescriptor;
import org.torvoria.sesame.rdf.RepositoryFactory.RepositoryType;
import org.torvoria.sesame.rdf.SesameRepositoryFactory;
import org.torvoria.sesame.rdf.feed.StaticDataFeed;
import org.torvoria.sesame.rdf.rdsz.RdszParser;
import org.torvoria.sesame.rdf.rdsz.RdszWriter;

/**
 * Runs a continuous SPARQL CONSTRUCT query over the windows of its input streams, joined with the
 * static feeds' data and the data of its RDF store, if any, and turns each non-empty result into
 * an RDSZ event of its output stream.
 */
public class SparqlQueryExecutor
{
	private static final Logger log = LogManager.getLogger();

	private final WavesId streamId;
	private final RepositoryDescriptor repositoryDesc;
	private final String sparqlQuery;
	private final Collection<StreamDesc> inputStreams;
	private final RdszContextResolver outResolver;
	private final Collection<StaticDataFeed> feeds;

	private final Map<StaticDataFeed, Model> staticData = new HashMap<>();
	private final Map<StaticDataFeed, Long> lastUpdates = new HashMap<>();
	private Repository repository;
	private Repository store;

	public SparqlQueryExecutor(WavesId streamId, RepositoryDescriptor repository, String sparqlQuery,
			Collection<StreamDesc> inputStreams, RdszContextResolver outResolver, Collection<StaticDataFeed> feeds)
	{
		this.streamId = Args.notNull(streamId, "streamId");
		// Optional: null means no RDF store is read.
		this.repositoryDesc = repository;
		this.sparqlQuery = Args.notEmpty(sparqlQuery, "sparqlQuery");
		this.inputStreams = Args.notEmpty(inputStreams, "inputStreams");
		this.outResolver = Args.notNull(outResolver, "outResolver");
		this.feeds = Args.notNull(feeds, "feeds");
	}

	public void init()
	{
		// The query runs on a store of its own in memory; the RDF store, if any, is only read, as
		// a SPARQL endpoint or a server would not see data added in a transaction of this client.
		repository = RepositoryFactory.getRepository(
				new RepositoryDescriptor(RepositoryType.Sesame, SesameRepositoryFactory.SAIL_URL_SCHEME));
		store = repositoryDesc != null ? RepositoryFactory.getRepository(repositoryDesc) : null;
		for (StreamDesc s : inputStreams)
		{
			// Given a null configuration through LifeCycle.init(Properties).
			s.buffer.init(null);
			s.resolver.init(null);
		}
		outResolver.init(null);
	}

	/**
	 * Runs the query over the windows ending at step.
	 * @return the result as an RDSZ event stamped with step, or null when the result is empty
	 */
	public Event<?> execute(WavesId inStreamId, long step)
	{
		Model result = new LinkedHashModel();
		RepositoryConnection cnx = null;
		try
		{
			// Runs before the connection opens. A fetch failure is only logged and never touches
			// the transaction.
			refreshFeeds();
			cnx = repository.getConnection();
			// The store, window and feed data live in a transaction that is rolled back after the
			// query, so they never pile up.
			cnx.begin();
			if (store != null)
			{
				RepositoryConnection storeCnx = store.getConnection();
				try
				{
					// The whole store, inferred statements included, is copied into the
					// transaction at every step.
					cnx.add(storeCnx.getStatements(null, null, null, true));
				}
				finally
				{
					RdfUtils.closeQuietly(storeCnx);
				}
			}
			for (StreamDesc s : inputStreams)
			{
				// get(step) also drops items older than the window, so each step trims the buffer.
				for (Event<?> e : s.buffer.get(step))
				{
					try
					{
						cnx.add(toStatements(e, s.resolver));
					}
					catch (TechnicalException ex)
					{
						// An unreadable event is left out of the window.
						log.error("Failed to parse event {} of stream {}", e.id(), s.streamId, ex);
					}
				}
			}
			// Feeds keep their last good data; a feed never fetched successfully adds nothing.
			for (Model m : staticData.values())
			{
				cnx.add(m);
			}
			// The model is a set, so duplicate statements collapse; insertion order is kept.
			cnx.prepareGraphQuery(QueryLanguage.SPARQL, sparqlQuery).evaluate(new StatementCollector(result));
		}
		catch (Exception e)
		{
			// Any other failure aborts the whole step, with the stream and step in the message.
			throw new TechnicalException("Query of stream " + streamId + " failed at step " + step, e);
		}
		finally
		{
			// Rollback runs on success too. It is what empties the in-memory store between steps.
			RdfUtils.rollback(cnx);
			RdfUtils.closeQuietly(cnx);
		}
		log.debug("Step {} of stream {} (tick from {}): {} statements", PrimitiveUtils.wrap(step), streamId, inStreamId, PrimitiveUtils.wrap(result.size()));
		// An empty result sends nothing downstream.
		return result.isEmpty() ? null : toEvent(result, step);
	}

	public void shutdown()
	{
		// Feeds are closed first, then the repositories, buffers and resolvers.
		for (StaticDataFeed f : feeds)
		{
			f.close();
		}
		RdfUtils.shutdownQuietly(repository);
		RdfUtils.shutdownQuietly(store);
		for (StreamDesc s : inputStreams)
		{
			s.buffer.shutdown();
			s.resolver.shutdown();
		}
		outResolver.shutdown();
	}

	/**
	 * Fetches the feeds never read, and those whose refresh rate has elapsed; a null answer means
	 * unchanged data.
	 */
	private void refreshFeeds()
	{
		// Wall-clock time, independent of the step values.
		long now = System.currentTimeMillis();
		for (StaticDataFeed f : feeds)
		{
			Long last = lastUpdates.get(f);
			// Fetched if never fetched before, or once the refresh rate in seconds has passed. A
			// rate of 0 or less means fetch once. With a refresh of 60, the feed is fetched again
			// at the first step at least a minute after the last fetch.
			if (last == null || (f.getRefreshRate() > 0 && now - last >= Time.seconds(f.getRefreshRate())))
			{
				try
				{
					// The time of the last successful fetch is passed so the feed can answer null
					// for unchanged data; 0 on the first fetch.
					Model m = f.getData(last != null ? last : 0L);
					if (m != null)
					{
						staticData.put(f, m);
					}
					// Only reached on success, so a failed fetch is retried at the next step.
					lastUpdates.put(f, now);
				}
				catch (Exception e)
				{
					log.error("Failed to read static feed {}", f, e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Collection<Statement> toStatements(Event<?> e, RdszContextResolver resolver)
	{
		if (e instanceof SesameEvent)
		{
			// The payload is taken to be parsed statements already.
			return (Collection<Statement>) e.payload();
		}
		ParserConfig cfg = new ParserConfig();
		// Each stream's own resolver decodes its RDSZ events.
		cfg.set(RdszParser.RDSZ_CONTEXT_RESOLVER, resolver);
		// Anything else must be an RdfEvent. A ClassCastException here is not caught per event and
		// fails the whole step.
		RdfEvent r = (RdfEvent) e;
		return new RdfParser().parse(r.format(), r.data(), cfg);
	}

	private Event<?> toEvent(Model result, long step)
	{
		StringWriter buf = new StringWriter(1024);
		try
		{
			Rio.write(result, new RdszWriter(buf, outResolver));
		}
		catch (Exception e)
		{
			throw new TechnicalException(e);
		}
		// Stamped with step, not the time of computation, and given a fresh id each time.
		return new RdfEvent(ObjectIdFactory.newId(IdType.Event, streamId), streamId, step, RdfFormat.RDSZ, buf.toString());
	}
}
