package org.torvoria.sesame.rdf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;
import java.util.ServiceLoader;

import org.openrdf.repository.Repository;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.util.Args;
import org.torvoria.fwk.util.StringUtils;

/**
 * 
 * Helper class for constructing and initializing RDF repository objects.
 *
 */
public abstract class RepositoryFactory
{
	/**
	 * Keys are read prefixed with the repository name. For name "store", the type comes from
	 * "store.storeType" and the URL from "store.location".
	 */
	public static final String REPOSITORY_TYPE_PROP = "storeType";
	public static final String REPOSITORY_URL_PROP = "location";
	public static final String REPOSITORY_USER_PROP = "login";
	public static final String REPOSITORY_PASSWORD_PROP = "password";

	/*
	 * Internals.
	 */

	private static Collection<RepositoryFactory> factories;

	/**
	 * Type of the supported RDF repositories.
	 *
	 */
	public static enum RepositoryType {
		Sesame,
		Virtuoso,
		AllegroGraph,
		BlazeGraph,
		GraphDb,
		SPARQL;

		/**
		 * Matching ignores case; null, empty or unknown names give null.
		 */
		public static RepositoryType fromString(String s) {
			RepositoryType type = null;

			if (StringUtils.isSet(s))
				for (RepositoryType t : RepositoryType.values()) {
					if (t.name().equalsIgnoreCase(s)) {
						type = t;
						break;
					}
				}

			return type;
		}
	};

	/**
	 * Describes some RDF repository: type and connection information.
	 *
	 */
	public static class RepositoryDescriptor implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final RepositoryType	type;
		public final String			url;
		public final String			user;
		public final String			password;

		public RepositoryDescriptor(String name, Properties props) {
			// A missing type defaults to Sesame, but a misspelled one yields null and is rejected
			// by the constructor below. A missing location is rejected too.
			this(
					RepositoryType.fromString(getProperty(name, REPOSITORY_TYPE_PROP, props, RepositoryType.Sesame.name())),
					getProperty(name, REPOSITORY_URL_PROP, props),
					getProperty(name, REPOSITORY_USER_PROP, props),
					getProperty(name, REPOSITORY_PASSWORD_PROP, props)
					);
		}

		public RepositoryDescriptor(RepositoryType type, String url) {
			this(type, url, null, null);
		}

		public RepositoryDescriptor(RepositoryType type, String url, String user, String password)
		{
			this.type = Args.notNull(type, "type");
			this.url = Args.notNull(url, "url");
			// Credentials are optional and may be null.
			this.user = user;
			this.password = password;
		}

		@Override
		public String toString() {
			// Credentials are left out of this text.
			return type.name() + '(' + url + ')';
		}
	} // RepositoryDescriptor

	/*
	 * Ctors.
	 */

	protected RepositoryFactory() {}

	/*
	 * RepositoryFactory interface.
	 */

	/**
	 * Returns <code>true</code> if the <code>repositoryType</code> can be created by this factory
	 * instance; <code>false</code> otherwise.
	 *
	 * @param repositoryType a supported type
	 * @return true if supported; false otherwise
	 */
	public abstract boolean supports(RepositoryType repositoryType);

	/**
	 * Constructs a new <code>Repository</code> instance based on the specified descriptor.
	 *
	 * @param desc a descriptor
	 *
	 * @return a repository
	 * @throws NullPointerException if desc is null
	 * @throws IllegalArgumentException if the descriptor contains inadequate information for creating the repository
	 */
	public abstract Repository newRepository(RepositoryDescriptor desc);

	/*
	 * API.
	 */

	/**
	 * Constructs a new <code>Repository</code> from the specified <code>props</code> collection.
	 *
	 * @param name repository name
	 * @param props collection holding various configuration details
	 * @return a new repository instance
	 *
	 * @see RepositoryDescriptor#RepositoryDescriptor(String, Properties)
	 */
	public static Repository getRepository(String name, Properties props) {
		return getRepository(new RepositoryDescriptor(name, props));
	}

	/**
	 * Constructs a new <code>Repository</code> from the specified parameters.
	 *
	 * @param type repository type
	 * @param url repository connection URL
	 * @return a new repository instance
	 */
	public static Repository getRepository(RepositoryType type, String url) {
		return getRepository(new RepositoryDescriptor(type, url));
	}

	/**
	 * Constructs a new <code>Repository</code> from the specified parameters.
	 *
	 * @param type repository type
	 * @param url repository connection URL
	 * @param user login
	 * @param password
	 * @return a new repository instance
	 *
	 * @throws NullPointerException if type or url are null
	 */
	public static Repository getRepository(RepositoryType type, String url, String user, String password) {
		return getRepository(new RepositoryDescriptor(type, url, user, password));
	}

	/**
	 * Constructs a new <code>Repository</code> from the specified <code>desc</code>.
	 *
	 * @param desc repository descriptor
	 *
	 * @return a new repository instance
	 *
	 * @throws NullPointerException if desc is null
	 * @throws IllegalArgumentException if the descriptor is not valid
	 * @throws TechnicalException if implementations fails to support requested repository type or if the descriptor is not valid
	 */
	public static Repository getRepository(RepositoryDescriptor desc) {
		Args.notNull(desc, "desc");

		Repository r = null;

		// The first factory claiming the type wins, in ServiceLoader discovery order; later ones
		// are not asked.
		for (RepositoryFactory f : getFactories())
			if (f.supports(desc.type)) {
				r = f.newRepository(desc);
				break;
			}

		// Reached when no factory supports the type, including when none were found on the
		// classpath, or when the chosen one returned null.
		if (r == null)
			/*
			 * Consider ServiceLoader did not find the concrete factory.
			 */
			throw new TechnicalException("Unsupported RDF repository type: " + desc.type.name());

		return r;
	}

	/*
	 * Internals.
	 */

	private static Collection<RepositoryFactory> getFactories() {
		// Factories are discovered once on first use and cached, so providers added afterwards are
		// not picked up.
		if (factories == null) {
			Collection<RepositoryFactory> l = new LinkedList<>();
			for (RepositoryFactory f : ServiceLoader.load(RepositoryFactory.class))
				l.add(f);

			factories = Collections.unmodifiableCollection(l);
		}

		return factories;
	}

	private static String getProperty(String owner, String key, Properties props) {
		return getProperty(owner, key, props, null);
	}

	private static String getProperty(String owner, String key, Properties props, String defValue) {
		// Both parts must be non-empty; the key read is owner + '.' + key.
		key = Args.notEmpty(owner, "owner") + '.' + Args.notEmpty(key, "key");
		return Args.notNull(props, "props").getProperty(key, defValue);
	}
}
