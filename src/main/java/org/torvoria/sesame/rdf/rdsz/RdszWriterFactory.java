/*
 * Lets Rio create RdszWriter instances for the RDSZ format; each call returns a new writer with
 * default settings, uncompressed and with the default context resolver.
 */
package org.torvoria.sesame.rdf.rdsz;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * A writer factory for RDSZ data.
 */
public final class RdszWriterFactory implements RDFWriterFactory
{
   @Override
   public RDFFormat getRDFFormat()
   {
      return RdszWriter.RDSZ;
   }

   @Override
   public RDFWriter getWriter(final OutputStream out)
   {
      return new RdszWriter(out);
   }

   @Override
   public RDFWriter getWriter(final Writer writer)
   {
      return new RdszWriter(writer);
   }
}
