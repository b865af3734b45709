/*
 * Common base for these SPARQL functions: the constructor passes the name through Args.notEmpty
 * and appends it to NAMESPACE to form the URI that getURI returns.
 */
package org.torvoria.sesame.rdf.sparql.functions;

import org.openrdf.query.algebra.evaluation.function.Function;
import org.torvoria.fwk.util.Args;

public abstract class BaseFunction implements Function
{
	public static final String NAMESPACE = "http://www.waves-rsp.org/sparql/functions/";
	
	protected final String name, uri;
	
	protected BaseFunction(String name)
	{
		this.name = Args.notEmpty(name, "name");
		this.uri = NAMESPACE + this.name;
	}

	@Override
	public String getURI()
	{
		return uri;
	}
}
