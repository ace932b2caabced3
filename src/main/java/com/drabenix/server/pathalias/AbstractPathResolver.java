package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for alias resolvers; each subclass supplies resolve() and its own fresh lookup map.
 */
public abstract class AbstractPathResolver {
	/**
	 * The macro header: '{@value}'.
	 */
	protected final static String MACRO_HEADER = "${";
	/**
	 * Lookup map used when resolving path aliases.
	 */
	protected Map m_optimizedLookupMap;
	/**
	 * Constructor.
	 */
	protected AbstractPathResolver() {
		// Each instance gets its own empty map, so lookups are never shared between resolvers.
		m_optimizedLookupMap = new HashMap();
	}
	/**
	 * Resolves path aliases.
	 * 
	 * @return List of resolved paths
	 * @throws TLException
	 */
	public abstract List resolve() throws TLException;
}
