/*
 * Zero-argument SPARQL function that wraps the reference clock's milliseconds in a Date and
 * returns it as a literal.
 */
package org.torvoria.sesame.rdf.sparql.functions;

import java.util.Date;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.algebra.evaluation.ValueExprEvaluationException;
import org.torvoria.fwk.time.TimeReference;

/**
 * SPARQL function returning the current time of the time reference.
 */
public class NowFunction extends BaseTimeFunction
{
	public static final String NAME = "now";
	
	public NowFunction()
	{
		super(NAME);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException
	{
		// Any argument at all raises the usage message now(), so calls need empty parentheses.
		if (args.length != 0)
		{
			throw new ValueExprEvaluationException("now()");
		}
		// Uses the deprecated Date overload of createLiteral, hence the suppression on this
		// method.
		return valueFactory.createLiteral(new Date(TimeReference.millis()));
	}
}
