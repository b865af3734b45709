/*
 * Parses RDF text from a string, reader or stream into an in-memory collection of statements. The
 * Rio parser is chosen by matching the RdfFormat id against names of registered parser formats.
 * The format table is built once at class load. Static blocks run in source order, so the
 * RdszParser is constructed before the table is filled. Every overload ends in one of two methods
 * that attach a statement collector, parse with an empty base URI and wrap parser errors in
 * TechnicalException.
 */
package org.torvoria.sesame.rdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Statement;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.rdf.RdfFormat;
import org.torvoria.sesame.rdf.rdsz.RdszParser;

/**
 * 
 * Converts an input RDF source (Turtle, RDF/XML, ...)
 * into a collection of <code>Statement</code> objects.
 *
 */
public class RdfParser
{

	/*
	 * Internals.
	 */

	static {
		/*
		 * Ensure formats are loaded.
		 */
		new RdszParser();
	}

	/**
	 * Keyed by RDFFormat name; an RdfFormat id must equal one of these names exactly to be
	 * supported.
	 */
	private static final Map<String, RDFFormat> formats;

	static {
		Map<String, RDFFormat> fmts = new HashMap<>();
		for (RDFFormat f : RDFParserRegistry.getInstance().getKeys())
			fmts.put(f.getName(), f);
		formats = Collections.unmodifiableMap(fmts);
	}

	/*
	 * Ctors.
	 */

	/**
	 * Creates a new parser.
	 */
	public RdfParser() {

	}

	public Collection<Statement> parse(RdfFormat format, String data) {
		return parse(format, data, null);
	}

	public Collection<Statement> parse(RdfFormat format, String data, ParserConfig cfg) {
		return parse(format, new StringReader(data), cfg);
	}

	public Collection<Statement> parse(RdfFormat format, Reader data) {
		return parse(format, data, null);
	}

	public Collection<Statement> parse(RdfFormat format, Reader data, ParserConfig cfg) {
		RDFParser parser = getParser(format);
		// A null cfg keeps the parser's own default settings.
		if (cfg != null)
			parser.setParserConfig(cfg);

		StatementCollector c = new StatementCollector();
		try {
			parser.setRDFHandler(c);
			parser.parse(data, "");
		} catch (OpenRDFException | IOException e) {
			throw new TechnicalException(e);
		}
		// All statements are held in memory, so large inputs cost memory proportional to their
		// size.
		return c.getStatements();
	}

	public Collection<Statement> parse(RdfFormat format, InputStream data) {
		return parse(format, data, null);
	}

	public Collection<Statement> parse(RdfFormat format, InputStream data, ParserConfig cfg) {
		RDFParser parser = getParser(format);
		if (cfg != null)
			parser.setParserConfig(cfg);

		StatementCollector c = new StatementCollector();
		try {
			parser.setRDFHandler(c);
			parser.parse(data, "");
		} catch (OpenRDFException | IOException e) {
			throw new TechnicalException(e);
		}
		return c.getStatements();
	}

	/*
	 * Internals.
	 */

	private RDFParser getParser(RdfFormat format) {
		RDFFormat fmt = formats.get(format.id());
		// Unknown ids fail here, before any input is read.
		if (fmt == null)
			throw new TechnicalException("Unsupported format: {}", format.id());

		try {
			// A fresh parser per call, so no parser state is shared between parses.
			return Rio.createParser(fmt);
		} catch (Exception e) {
			throw new TechnicalException(e);
		}
	}
}
