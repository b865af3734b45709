package org.torvoria.sesame.rdf.sparql.functions;

import javax.xml.datatype.DatatypeFactory;

import org.torvoria.fwk.TechnicalException;

/**
 * Base of the SPARQL functions that handle xsd:dateTime and xsd:duration values.
 */
public abstract class BaseTimeFunction extends BaseFunction
{
	protected static final DatatypeFactory dt;

	static
	{
		try
		{
			// One factory shared by all subclasses. If it cannot be made, loading the class fails.
			dt = DatatypeFactory.newInstance();
		}
		catch (Exception e)
		{
			throw new TechnicalException(e);
		}
	}

	protected BaseTimeFunction(String name)
	{
		super(name);
	}
}
