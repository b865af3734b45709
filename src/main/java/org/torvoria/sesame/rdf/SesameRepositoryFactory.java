/*
 * Builds repositories for the Sesame, GraphDb and SPARQL types, choosing the implementation from
 * the URL scheme. An http: URL becomes a SPARQL endpoint client for the SPARQL type and an HTTP
 * repository otherwise. sail: or file: URLs, and a blank URL, become an in-memory store, persisted
 * to a directory when a file: URI is given. Each repository is initialized before being returned.
 * Other schemes raise IllegalArgumentException.
 */
package org.torvoria.sesame.rdf;

import java.io.File;
import java.net.URI;

import org.openrdf.OpenRDFException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.http.HTTPRepository;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.repository.sparql.SPARQLRepository;
import org.openrdf.sail.memory.MemoryStore;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

public class SesameRepositoryFactory extends RepositoryFactory
{
	public static final String HTTP_URL_SCHEME = "http:";
	public static final String SAIL_URL_SCHEME = "sail:";
	public static final String FILE_URL_SCHEME = "file:";

	/* (non-Javadoc)
	 * @see org.torvoria.sesame.rdf.RepositoryFactory#supports(org.torvoria.sesame.rdf.RepositoryFactory.RepositoryType)
	 */
	@Override
	public boolean supports(RepositoryType type) {
		// GraphDb is served exactly like Sesame, through the same URL-based choice.
		return type == RepositoryType.Sesame || type == RepositoryType.GraphDb || type == RepositoryType.SPARQL;
	}

	/* (non-Javadoc)
	 * @see org.torvoria.sesame.rdf.RepositoryFactory#newRepository(org.torvoria.sesame.rdf.RepositoryFactory.RepositoryDescriptor)
	 */
	@Override
	public Repository newRepository(RepositoryDescriptor desc) {
		Args.notNull(desc, "desc");

		// Guards direct calls that bypass the supports check in RepositoryFactory.
		if (!supports(desc.type))
			throw new UnsupportedOperationException(desc.type.name());

		Repository repository = null;
		try {
			String u = desc.url;
			// A blank URL falls into the sail branch and gives a plain in-memory store.
			if (StringUtils.isBlank(u))
				u = SAIL_URL_SCHEME;

			// Case-sensitive prefix match, so an "https:" URL matches no branch and ends in
			// IllegalArgumentException.
			if (u.startsWith(HTTP_URL_SCHEME)) {
				if (desc.type == RepositoryType.SPARQL) {
					SPARQLRepository r = new SPARQLRepository(u);
					if (!StringUtils.isBlank(desc.user))
						r.setUsernameAndPassword(desc.user, desc.password);
					r.initialize();
					repository = r;
				}
				else {
					HTTPRepository r = new HTTPRepository(u);
					if (!StringUtils.isBlank(desc.user))
						r.setUsernameAndPassword(desc.user, desc.password);
					r.initialize();
					repository = r;
				}
			}
			else if (u.startsWith(SAIL_URL_SCHEME) || u.startsWith(FILE_URL_SCHEME)) {
				String path = u;
				if (path.startsWith(SAIL_URL_SCHEME)) {
		            // skip possible '/' after scheme
		            path = path.substring(SAIL_URL_SCHEME.length());
		            for (int i = 0, max = path.length(); i < max; ++i)
		                if (path.charAt(i) != '/') {
		                	if (i != 0)
		                		path = path.substring(i);
		                	break;
		                }
				}

				// The file: URI must be absolute and hierarchical for File(URI), e.g.
				// "file:/data/store"; "file:data" makes that constructor throw
				// IllegalArgumentException.
				boolean hasFileBackend = path.startsWith(FILE_URL_SCHEME);
				repository = new SailRepository(
									hasFileBackend ?
											new MemoryStore(new File(URI.create(path)))
											:
											new MemoryStore()
									);
				repository.initialize();
			}
		} catch (OpenRDFException e) {
			throw new TechnicalException(e);
		}

		// Reached for any scheme other than http:, sail: or file:.
		if (repository == null)
			throw new IllegalArgumentException("Not a valid Sesame connection URL: " + desc.url);

		return repository;
	}
}
