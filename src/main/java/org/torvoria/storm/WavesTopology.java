/*
 * Launches the Storm topology for one Waves filter. main takes an optional configuration location
 * and a filter id, parses the id, and submits the FilterBuilder returned by buildTopology. That
 * builder is created with the filter's output stream and then given every input stream. Both are
 * resolved from configuration keys of the form owner + '.' + key, and a blank value stops the
 * launch with the missing key's name.
 */
package org.torvoria.storm;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.id.DefaultWavesId;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.fwk.util.StringUtils;

/**
 * Entry point for launching RDF Waves filter topologies.
 */
public class WavesTopology {

	private final static Logger log = LogManager.getLogger();

	public static void main(String[] args) throws Exception {
		
		// i points at the filter id argument. It moves past a configuration path only when two or
		// more arguments are given, so a single argument is always taken as the filter id.
		int i = 0;
		if(args.length > 1)
			System.setProperty(Configuration.CONFIGURATION_PROP, args[i++]);
		
		// With no arguments left after the optional path, there is no filter id.
		if(args.length <= i)
			throw new IllegalArgumentException("WavesTopology [<config. path>] <filter id.>");
		
		// Checked after the optional set, so the property may come from the command line or
		// already be present in the JVM.
		if(System.getProperty(Configuration.CONFIGURATION_PROP) == null)
			throw new IllegalArgumentException("Missing Waves configuration URL (waves.configuration)");
		
		WavesId filter = parseFilterId(args[i]);
		log.info("Running topology for Waves filter {} ({})", PrimitiveUtils.wrap(filter.localId()), filter.id());
		
		buildTopology(filter).submit();
	}
	
	public static WavesId parseFilterId(String sId) {
		// A prefixed id is read as base 36 and a bare id as decimal: prefix + "-z" gives 35, while
		// "42" gives 42. Text that is not a number in the chosen radix fails with
		// NumberFormatException.
		String filterIdPrefix = IdType.Filter.shortPrefix + '-';
		int radix = 10;
		if(sId.startsWith(filterIdPrefix)) {
			sId = sId.substring(filterIdPrefix.length());
			radix = 36;
		}
		long filterId = Long.parseLong(sId, radix);
		return new DefaultWavesId(IdType.Filter, filterId, ObjectIdFactory.baseUri());
	}

	public static FilterBuilder buildTopology(WavesId filterId) {
		
		// The output stream is resolved first, so a missing producesStream fails before any input
		// stream is looked up.
		WavesId outStream = getOutputStream(filterId);
		FilterBuilder builder = new FilterBuilder(outStream);
		
		for(WavesId inStream : getInputStreams(filterId))
			builder.inputStream(inStream);
		
		return builder;
	}

	/**
	 * Gets the filter input stream IDs based on the Waves configuration: 
	 * filter#ID.consumesStream = item1,...
	 * item1.stream = stream#NAME
	 * stream#NAME.id = 123
	 */
	public static Collection<WavesId> getInputStreams(WavesId owner) {
		String v = getParameter(owner, "consumesStream");
		
		Collection<WavesId> streams = new LinkedList<>();
		// Splits on commas together with any whitespace around them, so "a , b" yields "a" and
		// "b".
		for(String s : v.split("\\s*,\\s*")) {
			
			// Read input stream ID
			s = getParameter(s, "stream");
			// Two-step lookup: the item's stream entry names a stream, and that stream's id entry
			// holds the numeric id.
			long id = Long.parseLong(getParameter(s, "id"));
			
			streams.add(new DefaultWavesId(IdType.Stream, id, ObjectIdFactory.baseUri()));
		}

		return streams;
	}

	/**
	 * Gets the filter output stream ID based on the Waves configuration: 
	 * filter#ID.producesStream = stream#NAME
	 * stream#NAME.id = 123
	 */
	public static WavesId getOutputStream(WavesId owner) {
		String v = getParameter(owner, "producesStream");
		// Read directly rather than through getParameter. An absent id therefore surfaces as a
		// NumberFormatException from Long.parseLong, not as the missing-property message.
		long id = Long.parseLong(Configuration.getValue(v + ".id"));
		return new DefaultWavesId(IdType.Stream, id, ObjectIdFactory.baseUri());
	}

	private static String getParameter(WavesId owner, String key) {
		return getParameter(owner.id(), key);
	}
	
	/**
	 * Builds the full key, e.g. owner "x" and key "stream" give "x.stream". A blank or absent
	 * value throws with that key in the message.
	 */
	private static String getParameter(String owner, String key) {
		String k = owner + '.' + key;
		String v = Configuration.getValue(k);

		if(StringUtils.isBlank(v))
			throw new IllegalArgumentException("Missing configuration property: " + k);
		return v;
	}
}
