/*
 * SPARQL function dtadjust that shifts a dateTime literal by a duration literal and returns the
 * shifted time as a new literal; a wrong argument count, a non-literal argument or an unparsable
 * label raises ValueExprEvaluationException.
 */
package org.torvoria.sesame.rdf.sparql.functions;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.algebra.evaluation.ValueExprEvaluationException;

public class AdjustTime extends BaseTimeFunction
{
	public static final String NAME = "dtadjust";

	public AdjustTime()
	{
		super(NAME);
	}

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args)
			throws ValueExprEvaluationException
	{
		if (args.length == 2 && args[0] instanceof Literal && args[1] instanceof Literal)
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

			URI dataType = ((Literal) args[1]).getDatatype();
			// The duration may be typed xsd:duration or xsd:string, or have no datatype; any other
			// datatype is rejected even if its label would parse.
			if (XMLSchema.DURATION.equals(dataType) || XMLSchema.STRING.equals(dataType) || dataType == null)
			{
				try
				{
					// XMLGregorianCalendar.add changes t in place, so a duration label of -PT30M
					// moves the parsed time back half an hour.
					t.add(dt.newDuration(((Literal) args[1]).getLabel()));
				}
				catch (Exception e)
				{
					throw new ValueExprEvaluationException("\"" + args[1] + "\" is not a valid xsd:duration value");
				}
			}
			else
			{
				throw new ValueExprEvaluationException("\"" + args[1] + "\" is not a valid xsd:duration value");
			}
			
			return valueFactory.createLiteral(t);
		}
		else
		{
			throw new ValueExprEvaluationException("dtadjust(<dateTime>, <duration>)");
		}
	}
}
