/*
 * Event handler that serialises the statements of stream events. init picks the RDF format and
 * prepares the resolver; for a non-blank path it also opens a writer and starts one RDF document.
 * Each process call appends to that document, or writes to the log when no writer exists, and
 * shutdown ends the document and releases the resolver. out and rdfWriter are set only by init and
 * cleared by shutdown, so the calls must come in that order.
 */
package org.torvoria.sesame.stream;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.Model;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.stream.EventHandler;
import org.torvoria.fwk.stream.RdfEvent;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;
import org.torvoria.sesame.rdf.rdsz.RdszParser;

/**
 * EventHandler implementation for logging RDF events: writes each event either to a configured
 * file or stdout as one continuous RDF document, or, with no path, to the log.
 */
public class EventLogger implements EventHandler
{
	private static final Logger log = LogManager.getLogger();
	
	private final RdfFormat format;
	private transient RDFFormat outputFormat;
	private final RdszContextResolver inResolver;
	private final String outputPath;
	/**
	 * Null when no path was given, which sends process down its log branch.
	 */
	private transient Writer out;
	private transient RDFWriter rdfWriter;

	public EventLogger(RdfFormat format, String path)
	{
		this(format, path, null);
	}
	
	public EventLogger(RdfFormat format, String path, RdszContextResolver inResolver)
	{
		this.format = format;
		this.inResolver = inResolver;
		this.outputPath = path;
	}

	/*
	 * (non-Javadoc)
	 * @see org.torvoria.fwk.stream.EventHandler#init(java.lang.String, java.util.Properties)
	 */
	@Override
	public void init(String name, Properties config)
	{
		// The configured format is mapped through its MIME type; without one, output is Turtle.
		this.outputFormat = (format != null) ? Rio.getParserFormatForMIMEType(format.mimeType()) : RDFFormat.TURTLE;
		if (inResolver != null)
		{
			// The resolver gets the handler's config here because process builds RDSZ parsers on
			// it.
			inResolver.init(config);
		}
		
		OutputStream out = null;
		try
		{
			out = getOutputStream(outputPath);
			if (out != null)
			{
				// Files are written in UTF-8, while System.out keeps the platform default charset;
				// both are buffered in 8 KB chunks.
				this.out = new BufferedWriter((out != System.out) ? new OutputStreamWriter(out, Configuration.UTF_8) : new OutputStreamWriter(out), 8192);
				this.rdfWriter = Rio.createWriter(outputFormat, this.out);
				// Started once here and ended in shutdown, so all events land in a single
				// document.
				rdfWriter.startRDF();
			}
		}
		catch (Exception e)
		{
			// A file opened before the failure is closed again.
			if (out != null && out != System.out)
				try { out.close(); } catch (IOException ignored) { }
			throw new TechnicalException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.torvoria.fwk.stream.EventHandler#shutdown()
	 */
	@Override
	public void shutdown()
	{
		try
		{
			if (rdfWriter != null)
			{
				rdfWriter.endRDF();
				out.flush();
				// Standard output stays open for the rest of the process.
				if (!"stdout".equals(outputPath))
					out.close();
				out = null;
				rdfWriter = null;
			}
		}
		catch (Exception e)
		{
			throw new TechnicalException(e);
		}
		finally 
		{
			// Runs even if ending the document fails, so the resolver is shut down in every case.
			if (inResolver != null)
			{
				inResolver.shutdown();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.torvoria.fwk.stream.EventHandler#process(org.torvoria.fwk.stream.Event)
	 */
	@Override
	public synchronized void process(Event<?> event)
	{
		// Synchronized because every event shares the one writer and output stream.
		Args.notNull(event, "event");
		String payload = null;
		Collection<Statement> statements = null;
		
		if (event instanceof RdfEvent)
		{
			RdfEvent r = (RdfEvent)event;

			// RDSZ text is parsed back into statements only when an output format is set;
			// otherwise it goes out as raw text.
			if (r.format() == RdfFormat.RDSZ && format != null)
			{
				try
				{
					StringReader in = new StringReader(r.data());
					statements = new LinkedHashModel();
					RdszParser p = new RdszParser(inResolver);
					p.setRDFHandler(new StatementCollector(statements));
					p.parse(in, "");
				}
				catch (Exception e)
				{
					log.fatal("Failed to parse RDSZ data for {}", event.id(), e);
				}
			}
			else
			{
				// Other RDF events are written verbatim, bypassing the RDF writer and its header
				// comment.
				payload = String.valueOf(event.payload());
			}
		}
		else if (event instanceof SesameEvent)
		{
			statements = ((SesameEvent)event).payload();
		}

		StringBuilder buf = new StringBuilder(1024);
		buf.append("Output Waves event: ")
			.append(event.streamId().id()).append('|')
			.append(event.id()).append('|')
			.append(event.timestamp());

		try
		{
			if (out != null)
			{
				if (payload != null)
				out.append(payload);
				else
				{
					// Only a Model carries namespaces, such as the LinkedHashModel built from
					// RDSZ; declaring them lets the writer use prefixes.
					if (statements instanceof Model)
					{
						for (Namespace ns : ((Model)statements).getNamespaces())
						{
							rdfWriter.handleNamespace(ns.getPrefix(), ns.getName());
						}
					}
					// Each event opens with a comment of the form Output Waves event:
					// stream|id|timestamp and closes with an empty one as a separator.
					rdfWriter.handleComment(buf.toString());
					for (Statement st : statements)
					{
						rdfWriter.handleStatement(st);
					}
					rdfWriter.handleComment("");
				}
				// Flushed after every event so output is visible before shutdown.
				out.flush();
			}
			else
			{
				// In log mode each event's statements are serialised separately in outputFormat.
				if (payload == null) 
				{
					StringWriter w = new StringWriter(8192);
					Rio.write(statements, w, outputFormat);
					payload = w.toString();
				}
				log.info(buf.append("|\n").append(payload).toString());
			}
		}
		catch (Exception e)
		{
			// Errors are logged rather than thrown, so one bad event does not stop the stream.
			log.fatal("Failed to output stream event: {}", event, e);
		}
	}
	
	/**
	 * A blank path gives null (log mode), the exact string stdout gives System.out, and any other
	 * path opens a file that FileOutputStream truncates.
	 */
	private static OutputStream getOutputStream(String path) throws IOException
	{
		OutputStream res = null;
		
		if (!StringUtils.isBlank(path))
		{
			res = "stdout".equals(path) ? System.out : new FileOutputStream(path);
		}
		
		return res;
	}
}
