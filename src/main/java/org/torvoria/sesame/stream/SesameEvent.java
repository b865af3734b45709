/*
 * Stream event whose payload is the collection of RDF statements itself, so handlers such as
 * EventLogger can use them without parsing.
 */
package org.torvoria.sesame.stream;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.Statement;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.stream.Event;
import org.torvoria.fwk.util.Args;

public class SesameEvent extends Event<Collection<Statement>>
{
	private static final long serialVersionUID = 1L;

	public SesameEvent(WavesId id, WavesId stream, long timestamp, Statement... statements)
	{
		// Arrays.asList wraps the array as a fixed-size list backed by it, without copying.
		this(id, stream, timestamp, Arrays.asList(statements));
	}
	
	public SesameEvent(WavesId id, WavesId stream, long timestamp, Collection<Statement> statements)
	{
		super(id, stream, timestamp, Args.notEmpty(statements, "statements"));
	}
}
