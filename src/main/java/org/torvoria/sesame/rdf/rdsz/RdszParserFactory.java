/*
 * Links the RDSZ format to RdszParser for Rio's parser registry, where RdszParser registers it;
 * each getParser call returns a new parser with default settings.
 */
package org.torvoria.sesame.rdf.rdsz;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * An RDF parser factory for the RDSZ format.
 */
public final class RdszParserFactory implements RDFParserFactory {

    @Override
    public RDFFormat getRDFFormat() {
        return RdszParser.RDSZ;
    }

    @Override
    public RDFParser getParser() {
        return new RdszParser();
    }

}
