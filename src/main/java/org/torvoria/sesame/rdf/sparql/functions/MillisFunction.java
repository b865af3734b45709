/*
 * SPARQL function millis that parses one literal's label as a dateTime and returns its epoch
 * milliseconds as a long literal; any other argument shape raises ValueExprEvaluationException
 * with a usage message.
 */
package org.torvoria.sesame.rdf.sparql.functions;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.algebra.evaluation.ValueExprEvaluationException;

public class MillisFunction extends BaseTimeFunction
{
	public static final String NAME = "millis";

	public MillisFunction()
	{
		super(NAME);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args)
			throws ValueExprEvaluationException
	{
		if (args.length == 1 && args[0] instanceof Literal)
		{
			XMLGregorianCalendar t = null;
			try
			{
				t = dt.newXMLGregorianCalendar(((Literal) args[0]).getLabel());
			}
			catch (Exception e)
			{
				throw new ValueExprEvaluationException("\"" + args[0] + "\" is not a valid xsd:dateTime value");
			}

			// The conversion goes through GregorianCalendar, and a label without a timezone offset
			// is read in the JVM default zone, so the result depends on that zone.
			long millis = t.toGregorianCalendar().getTimeInMillis();
			return valueFactory.createLiteral(millis);
		}
		else
		{
			throw new ValueExprEvaluationException("millis(<dateTime>)");
		}
	}
}
