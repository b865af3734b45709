/*
 * Buffers RDF statements grouped by subject and predicate, then at endRDF splits the graph into a
 * structural pattern of numbered blank-node triples and an ordered list of node bindings. The
 * pattern is looked up through an RdszContextResolver. If a context matches, only the bindings
 * that differ from its reference bindings are emitted; otherwise a new context is stored and only
 * a marker follows the key. Output goes to a given Writer, or to an OutputStream wrapped as UTF-8
 * and optionally GZip. Calls must run startRDF, then statements and namespaces, then endRDF, which
 * drops its buffers, so reuse needs a fresh startRDF.
 */
package org.torvoria.sesame.rdf.rdsz;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriterRegistry;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.RDFWriterBase;
import org.openrdf.rio.helpers.RioSettingImpl;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.metrics.Metrics;
import org.torvoria.fwk.metrics.PerfTimer;
import org.torvoria.fwk.rdf.rdsz.RdszContext;
import org.torvoria.fwk.rdf.rdsz.RdszContextResolver;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.PrimitiveUtils;

/**
 * A writer for RDSZ data.
 */
public class RdszWriter extends RDFWriterBase
{
   /**
    * Shared with RdszParser so that reader and writer agree on the format and the resolver setting
    * key.
    */
   public static final RDFFormat RDSZ = RdszParser.RDSZ;
   public static final RioSetting<RdszContextResolver> RDSZ_CONTEXT_RESOLVER = RdszParser.RDSZ_CONTEXT_RESOLVER;
   /**
    * Only honoured when writing to an OutputStream; endRDF further limits GZip to reused contexts
    * with more than 8 bindings.
    */
   public static final RioSetting<Boolean> COMPRESS_RDSZ_STREAM = new RioSettingImpl<>(
      "org.torvoria.sesame.rdf.rdsz.compress-stream",
      "Whether to GZip-compress the RDSZ data when writing to a binary stream",
      Boolean.FALSE
   );
   /**
    * The map stored here is the one registerPrefix edits; startRDF copies it into the namespace
    * table for each document.
    */
   public static final RioSetting<Map<String, String>> DEFAULT_PREFIXES = new RioSettingImpl<>(
      "org.torvoria.sesame.rdf.rdsz.default-prefixes",
      "The default well-known prefixes to apply when" +
         "outputting RDSZ data.",
      null
   );

   // ================================= STATICS BEGIN ======================================================================= //

   private static final ValueComparator rdfComparator = new ValueComparator();
   private static final Logger log = LogManager.getLogger();

   /**
    * Loading this class registers both the RDSZ parser and writer factories with the Rio
    * registries.
    */
   static
   {
      RDFParserRegistry.getInstance().add(new RdszParserFactory());
      RDFWriterRegistry.getInstance().add(new RdszWriterFactory());
   }

   // ================================== STATICS END ======================================================================== //
   // ================================= MEMBERS BEGIN ======================================================================= //

   /** The output writer. */
   protected Writer writer;
   /**
    * Exactly one of out and writer is non-null, depending on the constructor used; endRDF checks
    * out to choose the target.
    */
   private OutputStream out;
   /** Collection of statements to be written: subject -> predicate -> object(s). */
   private Map<Resource, Map<URI, Collection<Value>>> statements;
   /**
    * Counts every handled statement, duplicates included, and is read only for the debug log in
    * endRDF.
    */
   private volatile int statementCount = 0;

   // ================================== MEMBERS END ======================================================================== //
   // ============================================ OPERATIONS BEGIN ========================================================== //

   public RdszWriter(final OutputStream out)
   {
      this(out, false);
   }

   public RdszWriter(final OutputStream out, final boolean compress)
   {
      this(out, compress, null);
   }

   public RdszWriter(final OutputStream out, final RdszContextResolver resolver)
   {
      this(out, false, resolver);
   }

   /**
    * A null resolver leaves the setting unset, so getRdszContextResolver falls back to
    * RdszParser.defaultResolver.
    */
   public RdszWriter(final OutputStream out, final boolean compress,
                     final RdszContextResolver resolver)
   {
      this.out = Args.notNull(out, "out");
      setStreamCompressed(compress);
      if(resolver != null)
      {
         setRdszContextResolver(resolver);
      }
   }

   public RdszWriter(final Writer writer)
   {
      this(writer, null);
   }

   /**
    * Output through a Writer is never GZip-compressed, whatever COMPRESS_RDSZ_STREAM says.
    */
   public RdszWriter(final Writer writer, final RdszContextResolver resolver)
   {
      this.writer = Args.notNull(writer, "writer");
      if(resolver != null)
      {
         setRdszContextResolver(resolver);
      }
   }

   @Override
   public RDFFormat getRDFFormat()
   {
      return RDSZ;
   }

   @Override
   public void startRDF() throws RDFHandlerException
   {
      // Subjects are ordered by their string value, so the pattern does not depend on the order
      // statements arrive in.
      statements = new TreeMap<>(rdfComparator);
      statementCount = 0;
      // Default prefixes go in first, and handleNamespace cannot override them.
      namespaceTable = new HashMap<>(getDefaultPrefixes());
   }

   @Override
   public void handleStatement(final Statement st) throws RDFHandlerException
   {
      // handleStatement needs startRDF to have run, because statements is null before it and after
      // endRDF.
      ++statementCount;

      final Resource s = st.getSubject();
      Map<URI, Collection<Value>> po = statements.get(s);
      if(po == null)
      {
         // Predicates are also ordered by string value within each subject.
         po = new TreeMap<>(rdfComparator);
         statements.put(s, po);
      }

      final URI p = st.getPredicate();
      Collection<Value> v = po.get(p);
      if(v == null)
      {
         // Objects keep arrival order and duplicates; an object seen twice yields two pattern
         // lines.
         v = new LinkedList<>();
         po.put(p, v);
      }
      v.add(st.getObject());

   }

   @Override
   public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException
   {
      // The first mapping for a prefix wins, whether it is a default or an earlier declaration.
      namespaceTable.putIfAbsent(prefix, uri);
   }

   @Override
   public void handleComment(final String comment) throws RDFHandlerException { }

   @Override
   public void endRDF() throws RDFHandlerException
   {
      // With no resolver configured, RdszParser.defaultResolver is used, whose parent id decides
      // where the timers are registered.
      final RdszContextResolver resolver = getRdszContextResolver();

      final WavesId id = resolver.getParentId();
      final PerfTimer compressTime = timer(id, "compress-time");
      final PerfTimer patternGenTime = timer(id, "pattern-gen-time");
      final PerfTimer ctxResolvTime = timer(id, "context-resolv-time");
      final PerfTimer outputTime = timer(id, "output-time");

      try (final PerfTimer.TimerContext compressCtx = compressTime.time())
      {
         List<String> bindings = null;
         String pattern = null;
         Set<Value> uniqueNodes = null;

         try (final PerfTimer.TimerContext patternGenCtx = patternGenTime.time())
         {
            // Collect all distinct nodes, in order of first appearance.
            uniqueNodes = new LinkedHashSet<>();
            // Subjects and objects become nodes, but predicates stay literal in the pattern; a
            // value appearing as both subject and object is bound once.
            for(final Map.Entry<Resource, Map<URI, Collection<Value>>> statementEntry : statements.entrySet())
            {
               uniqueNodes.add(statementEntry.getKey());
               for(final Map.Entry<URI, Collection<Value>> po : statementEntry.getValue().entrySet())
               {
                  uniqueNodes.addAll(po.getValue());
               }
            }

            // Translate uncompressed bindings
            final Map<String, String> uri2prefix = inverse(namespaceTable);
            bindings = new ArrayList<>(uniqueNodes.size());
            final Map<Value, Integer> bindingIndexes = new HashMap<>();
            int i = 0;
            for(final Value v : uniqueNodes)
            {
               bindings.add(toString(v, uri2prefix));
               // Example: statements s p o1 and s p o2 give indexes s=0, o1=1, o2=2.
               bindingIndexes.put(v, PrimitiveUtils.wrap(i++));
            }

            // Generate N-triples-like pattern
            final StringBuilder builder = new StringBuilder(4096);
            for(final Map.Entry<Resource, Map<URI, Collection<Value>>> statementEntry : statements.entrySet())
            {
               for(final Map.Entry<URI, Collection<Value>> po : statementEntry.getValue().entrySet())
               {
                  for(final Value v : po.getValue())
                  {
                     // With the indexes above this emits "_:0 <p> _:1 .\n_:0 <p> _:2 .\n", so
                     // graphs of the same shape share one pattern.
                     builder.append("_:").append(bindingIndexes.get(statementEntry.getKey()))
                            .append(" <").append(po.getKey()).append("> _:")
                            .append(bindingIndexes.get(v))
                            .append(" .\n");
                  }
               }
            }
            pattern = builder.toString();
         }

         // Release memory
         statements = null;

         RdszContext ctx = null;
         boolean foundCtx = false;

         try(final PerfTimer.TimerContext ctxResolvCtx = ctxResolvTime.time())
         {
            // A non-null context is one already stored under this exact pattern string.
            ctx = resolver.getByPattern(pattern);
            if(ctx != null)
            {
               foundCtx = true;
               // Use the prefix mappings of the existing context, which its reader expands, and
               // translate the bindings again with them when they differ from this writer's.
               if(!ctx.nsPrefixes.equals(namespaceTable))
               {
                  final Map<String, String> uri2prefix = inverse(ctx.nsPrefixes);
                  int i = 0;
                  for(final Value v : uniqueNodes)
                  {
                     bindings.set(i++, toString(v, uri2prefix));
                  }
               }
               // The reused context's prefixes become the namespace table used in the debug trace.
               namespaceTable = ctx.nsPrefixes;
            }
            if(!foundCtx)
            {
               // The new context keeps the full bindings as its reference, so later documents with
               // this pattern send only differences.
               ctx = resolver.put(new RdszContext(pattern, bindings, namespaceTable));
            }
         }

         // The context key is the first thing written, so a reader can find the context before
         // reading any bindings.
         final String ctxId = resolver.getContextKey(ctx.id());
         if(log.isDebugEnabled() && !foundCtx)
         {
            log.debug("Added new RDSZ context \"{}\" with {} bindings ({} triples)", ctxId, PrimitiveUtils.wrap(bindings.size()), PrimitiveUtils.wrap(statementCount));
            log.trace("Initial bindings for RDSZ context {}:\n{}", ctxId, bindings);
            log.trace("Prefix mappings for RDSZ context {}:\n{}", ctxId, namespaceTable);
         }

         // Release memory
         namespaceTable = null;

         try
         {
            try(final PerfTimer.TimerContext outputCtx = outputTime.time())
            {
               Writer w = writer;
               boolean gzip = false;
               // Re-set the writer, if we are writing to an output stream
               if(out != null)
               {
                  // A new context is written uncompressed, and so is a reused one with 8 or fewer
                  // bindings, whatever the setting.
                  gzip = isStreamCompressed() && foundCtx && bindings.size() > 8;
                  w = wrapStream(out, gzip);
               }
               // Wrapping happens here, not in the constructor, because GZip is decided only per
               // document in endRDF.
               w = new BufferedWriter(w, Configuration.getFileBufferSize());

               log.debug("Applying RDSZ context {} {}", ctxId, gzip ? "with GZip compression" : "(no compression)");
               w.write(ctxId);
               w.write(RdszContext.BINDINGS_SEPARATOR);
               // For a reused context every binding slot gets a separator, so positions stay
               // aligned with the reference list even when the value is omitted.
               if(foundCtx)
               {
                  int n = 0;
                  for(final String b : bindings)
                  {
                     // Example: reference bindings a, b and new bindings a, c give key, separator,
                     // separator, "c", separator.
                     if(!b.equals(ctx.getRefBinding(n++)))
                     {
                        w.write(b);
                     }
                     w.write(RdszContext.BINDINGS_SEPARATOR);
                  }
               }
               else
               {
                  // A new context carries its bindings in the resolver, so only the marker is
                  // written.
                  w.write(RdszContext.INITIAL_BINDINGS_MARKER);
               }
               // finish writing
               w.flush();
               // close the GZip stream so that its trailer gets written
               if(gzip)
               {
                  // Closing the GZip chain also closes the caller's OutputStream; without GZip the
                  // target is only flushed and stays open.
                  w.close();
               }
            }
         }
         catch(IOException e)
         {
            throw new RDFHandlerException(e);
         }
      }
   }

   public RdszContextResolver getRdszContextResolver()
   {
      // An unset setting returns null here, which triggers the shared default resolver.
      RdszContextResolver ctx = getWriterConfig().get(RDSZ_CONTEXT_RESOLVER);

      if(ctx == null)
      {
         ctx = RdszParser.defaultResolver;
      }

      return ctx;
   }

   public void setRdszContextResolver(final RdszContextResolver resolver)
   {
      getWriterConfig().set(RDSZ_CONTEXT_RESOLVER, Args.notNull(resolver, "resolver"));
   }

   public boolean isStreamCompressed()
   {
      // Boolean.TRUE.equals treats an unset or null value as false.
      return Boolean.TRUE.equals(getWriterConfig().get(COMPRESS_RDSZ_STREAM));
   }

   public void setStreamCompressed(final boolean compress)
   {
      getWriterConfig().set(COMPRESS_RDSZ_STREAM, compress);
   }

   public void registerPrefix(String prefix, final String uri)
   {
      prefix = Args.notEmpty(prefix, "prefix");
      // A null uri removes the prefix; the change applies from the next startRDF, which copies
      // this map.
      if(uri != null)
      {
         getDefaultPrefixes().put(prefix, uri);
      }
      else
      {
         getDefaultPrefixes().remove(prefix);
      }
   }

   private Map<String, String> getDefaultPrefixes()
   {
      // Creates and stores the map on first use so that registerPrefix edits persist in the writer
      // config.
      Map<String, String> defaultPrefixes = getWriterConfig().get(DEFAULT_PREFIXES);
      if(defaultPrefixes == null)
      {
         defaultPrefixes = new HashMap<>();
         getWriterConfig().set(DEFAULT_PREFIXES, defaultPrefixes);
      }

      return defaultPrefixes;
   }

   /**
    * A resolver without parent id, such as the default one, has its timers under this class.
    */
   private static PerfTimer timer(final WavesId id, final String name)
   {
      return (id != null) ? Metrics.timer(id, name) : Metrics.timer(RdszWriter.class, name);
   }

   private String toString(final Value v, final Map<String, String> prefixes)
   {
      String s;
      if(v instanceof URI)
      {
         final URI u = (URI) v;
         final String prefix = prefixes.get(u.getNamespace());
         // Example: a URI whose namespace maps to prefix "ex" with local name "a" becomes "ex:a";
         // an unmapped namespace gives the full URI in angle brackets.
         s = prefix != null ? prefix + ':' + u.getLocalName() : '<' + v.toString() + '>';
      }
      else if(v instanceof Literal)
      {
         final Literal l = (Literal) v;
         final URI u = l.getDatatype();
         final String prefix = (l.getLanguage() == null) ? prefixes.get(u.getNamespace()) : null;
         // Only a literal without language whose datatype namespace has a prefix is shortened; the
         // label is quoted without escaping.
         s = prefix != null ? '"' + l.getLabel() + '"' + "^^" + prefix + ':' + u.getLocalName() : v.toString();
      }
      else
      {
         s = v.toString();
      }

      return s;
   }

   private Writer wrapStream(OutputStream out, final boolean doCompress) throws IOException
   {
      Args.notNull(out, "out");
      if(doCompress)
      {
         out = new GZIPOutputStream(out);
      }
      // Bindings are always encoded as UTF-8 when writing to a stream.
      return new OutputStreamWriter(out, Configuration.UTF_8);
   }

   private Map<String, String> inverse(final Map<String, String> m)
   {
      // If two prefixes map to the same URI, only one of them survives the inversion.
      final Map<String, String> inv = new HashMap<>();
      for(final Map.Entry<String, String> entry : m.entrySet())
      {
         inv.put(entry.getValue(), entry.getKey());
      }
      return inv;
   }

   // ================================================ INTERNALS =================================================== //

   private static final class ValueComparator implements Comparator<Value>
   {
      @Override
      public int compare(final Value o1, final Value o2)
      {
         // Ordering is only by string value, so a URI and a literal with the same text compare
         // equal.
         return o1.stringValue().compareTo(o2.stringValue());
      }
   }

   // ============================================ OPERATIONS END ========================================================== //
}
