package com.drabenix.server.security;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ObjectNotPermissibleException;
import com.drabenix.server.Server;
import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.query.framework.stored.StoredProcedurePermissions;
import com.drabenix.server.security.pki.module.PKIPermissions;
import com.drabenix.xquery.QueryRuntime;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * @desc Resolves a permissible instance based on a specified URI. Resolver
 *       instances are kept in a Map keyed by the URI scheme (domain) and an
 *       optional subdomain; further resolvers can be added with register().
 */

public final class PermissibleFactory {

	/**
	 * ResolverKey -
	 * <p>
	 * Key of the resolver map, made of a domain and an optional subdomain.
	 */
	private static class ResolverKey {

		/**
		 * Scheme and subscheme are both stored as strings and are the domain and
		 * subdomain elements of the URL associated with a given handler. Domain
		 * is required, subdomain is optional (null).
		 */
		private String m_domain;

		/**
		 * @see m_domain
		 */
		private String m_subdomain;

		/**
		 * Cached hash code; -1 if not computed yet.
		 */
		private int m_hashCode = -1;

		private ResolverKey(String domain, String subdomain) {
			assert domain != null : "Domain cannot be null";

			m_domain = domain;
			m_subdomain = subdomain;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			boolean result = false;

			if (o != null && o instanceof ResolverKey) {
				ResolverKey r = (ResolverKey)o;

				if (m_domain.equals(r.getDomain())) {
					if (m_subdomain != null && m_subdomain.equals(r.getSubdomain())) {
						result = true;
					}
					else if (m_subdomain == null && r.getSubdomain() == null) {
						result = true;
					}
				}
			}

			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			if (m_hashCode == -1) {
				m_hashCode = 37 * m_domain.hashCode();

				if (m_subdomain != null) {
					m_hashCode += 37 * m_subdomain.hashCode();
				}
			}

			return m_hashCode;
		}

		public String getDomain() {
			return m_domain;
		}

		public String getSubdomain() {
			return m_subdomain;
		}
	}

	/**
	 * This is the interface for resolving a Permissible instance. Using a method
	 * resolve(), it resolves a permissible instance based on a URL scheme that
	 * maps onto this interface.
	 */
	public interface Resolver {

		/**
		 * @param runtime
		 *            the QueryRuntime instance is used as a pass-through context
		 *            for obtaining data that may be used for resolving a
		 *            permissible instance.
		 * @param entryID
		 *            the entry ID, or the part of the URI after the subdomain
		 * @return an instance to and implementation of permissible to be used
		 *         for checking a user's access.
		 */
		Permissible resolve(QueryRuntime runtime, String entryID) throws TLException;
	}

	/**
	 * Used for storing resolver instances.
	 */
	private static final Map<ResolverKey, Resolver> LOGICAL_RESOLVERS = new HashMap<ResolverKey, Resolver>();
	static {

		/* tig: and tiginternal: <-- registered without a subdomain */
		LOGICAL_RESOLVERS.put(new ResolverKey("tig", null),	new Resolver() {
			public final Permissible resolve(QueryRuntime runtime, String entryID) throws TLException {
				return PermissibleFactory.resolveTigExternal(runtime, entryID);
			}
		});

		LOGICAL_RESOLVERS.put(new ResolverKey("tiginternal", null), new Resolver() {
			public final Permissible resolve(QueryRuntime runtime, String entryID) throws TLException {
				return PermissibleFactory.resolveTigInternal(entryID);
			}
		});

		/* xdms:// and the various data source "pseudo-domains" */
		Resolver dsResolver = new Resolver() {
			public final Permissible resolve(QueryRuntime runtime, String entryID) throws TLException {
				return PermissibleFactory.resolveDataSource(entryID);
			}
		};

		LOGICAL_RESOLVERS.put(new ResolverKey("xdms", "datasource"), dsResolver);
		LOGICAL_RESOLVERS.put(new ResolverKey("xdms", "data-source"), dsResolver);
		LOGICAL_RESOLVERS.put(new ResolverKey("xdms", "datasources"), dsResolver);
		LOGICAL_RESOLVERS.put(new ResolverKey("xdms", "data-sources"), dsResolver);

        /* xquery:// and the pseudo-subdomains */
        Resolver xqResolver = new Resolver() {
            public final Permissible resolve(QueryRuntime runtime, String entryID) {
                return new StoredProcedurePermissions(entryID);
            }
        };

        LOGICAL_RESOLVERS.put(new ResolverKey("xquery", "procedures"), xqResolver);
        LOGICAL_RESOLVERS.put(new ResolverKey("xquery", "procedure"), xqResolver);
        LOGICAL_RESOLVERS.put(new ResolverKey("xquery",
                "storedprocedures"), xqResolver);
        LOGICAL_RESOLVERS.put(new ResolverKey("xquery",
                "storedprocedure"), xqResolver);
        LOGICAL_RESOLVERS.put(new ResolverKey("xquery",
                "xquerystoredprocedures"), xqResolver);
        LOGICAL_RESOLVERS.put(new ResolverKey("xquery",
                "xquerystoredprocedure"), xqResolver);
        
        /* admin */
        Resolver pkiResolver = new Resolver() {
			public final Permissible resolve(QueryRuntime runtime, String entryID) {
				return new PKIPermissions(entryID);
			}
		};
		
		LOGICAL_RESOLVERS.put(new ResolverKey("admin", 
		        "pki"), pkiResolver);
		LOGICAL_RESOLVERS.put(new ResolverKey("admin", 
		        "server"), new Resolver() {
            public final Permissible resolve(QueryRuntime runtime, String entryID) 
                    throws TLException {
                return new ServerDescriptorHandler();
            }
		}); 
	}

	/**
	 * Not instantiable.
	 */
	private PermissibleFactory() {
	}

	/**
	 * Used for resolving any URI
	 *
	 * @param runtime
	 * @param uri
	 * @return the resolved permissible instance
	 * @throws TLException if no permissible instance could be resolved
	 */
	public static Permissible resolve(QueryRuntime runtime, String uri) throws TLException {
		int schemeIndex = uri.indexOf(':');
		if (schemeIndex > 0){
			String domain = uri.substring(0, schemeIndex);

			/*
			 * tig: or tiginternal: - these are looked up without a subdomain and
			 * the resolver receives the whole URI.
			 */
			if (domain != null && (domain.equals("tig") || domain.equals("tiginternal"))) {
				Resolver resolver = LOGICAL_RESOLVERS.get(new ResolverKey(domain, null));

				if (resolver != null) {
					Permissible result = resolver.resolve(runtime, uri);
					if (result != null) {
						return result;
					}
				}
			}
			else {
				/* otherwise, we actually need a subdomain and everything after the
				 * subdomain to resolve this: ie "abc://" is too greedy, and "abc://something"
				 * is what this is looking for.
				 */
				String subdomain = null;
				String remainder = null;

				int len = uri.length();

				int dslashIndex = uri.indexOf(':') + 3;
				boolean ok = dslashIndex > 0 && dslashIndex < len
						&& uri.charAt(dslashIndex - 2) == '/' && uri.charAt(dslashIndex - 1) == '/';
				if (ok) {
					int subdomainEndIndex = uri.indexOf('/', dslashIndex);
					ok = subdomainEndIndex > 0 && subdomainEndIndex < len;
					if (ok) {
						subdomain = uri.substring(dslashIndex, subdomainEndIndex);
						remainder = uri.substring(subdomainEndIndex + 1);
					}
                    else if (subdomainEndIndex == -1) {
                        subdomain = uri.substring(dslashIndex, len);
                    }
				}

				Resolver resolver = LOGICAL_RESOLVERS.get(new ResolverKey(domain, subdomain));
				if (resolver != null) {
					Permissible result = resolver.resolve(runtime, remainder);
					if (result != null) {
						return result;
					}
				}
			}
		}
		throw new ObjectNotPermissibleException(uri);
	}

	/**
	 * Used for resolving an external entry ID, *not* a user supplied relative or absolute URI.
	 * <p>
	 * If the permissible instance could not be resolved, it will come back null.
	 */
	public static Permissible resolveTigExternal(QueryRuntime runtime, String entryID) throws TLException {
		Permissible result = null;

		InternalEntryId id = new InternalEntryId(new ExternalEntryId(runtime, entryID));

		if (id.representsCollectionEntryId()) {
            result = CollectionInstanceFactory.getCollection(id.getCollectionId());
		}
		else if (id.representsDatabaseEntryId()) {
            result = DatabaseInstanceFactory.getDatabase(id.getDatabaseId());
		}

		return result;
	}

	/**
	 * Used for resolving an internal entry ID, *not* an external URI
	 */
	public static Permissible resolveTigInternal(String entryID) throws TLException {
		Permissible result = null;

		try {
			InternalEntryId id = new InternalEntryId(entryID);

			if (id.representsCollectionEntryId()) {
				result = CollectionInstanceFactory.getCollection(id.getCollectionId());
			}
			else if (id.representsDatabaseEntryId()) {
				result = DatabaseInstanceFactory.getDatabase(id.getDatabaseId());
			}
		}
		catch (MalformedURLException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Looks up a resolver by the URI scheme and the part between "://" and the next '/'
	 * and resolves the rest of the URI with it; returns null if nothing is
	 * resolved.
	 */
	public static Permissible resolveLogical(QueryRuntime runtime, String URI) throws TLException {
		Permissible result = null;

		int len = URI.length();
		int i = URI.indexOf(':') + 3;
		boolean ok = i > 0 && i < len
				&& URI.charAt(i - 2) == '/' && URI.charAt(i - 1) == '/';

		if (ok) {
			int n = URI.indexOf('/', i);
			ok = n > 0 && n < len;

			if (ok) {
				String domain = URI.substring(i, n);
				String remainder = URI.substring(n + 1);

				Resolver r = LOGICAL_RESOLVERS.get(new ResolverKey(URI.substring(0, Math.max(i - 3, 0)), domain));

				if (r != null) {
					result = r.resolve(runtime, remainder);
				}	
			}
		}

		return result;
	}

	/**
	 * Used for resolving a data source resource
	 */
	public static RulesDataSource resolveDataSource(String entryID) throws TLException {
		return Server.getDatasource((DataSourceId) DataSourceNameInstanceFactory.getInstance().getName(entryID)
				.getAssociatedId());
	}

	/**
	 * This method adds a resolver to a given domain/subdomain internally.
	 * @param domain
	 * @param subdomain
	 * @param r
	 */
	public static void register(String domain, String subdomain, Resolver r) {
		LOGICAL_RESOLVERS.put(new ResolverKey(domain, subdomain), r);
	}

}
