package com.drabenix.xquery.compile;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * The static context a query is compiled in (in-scope namespaces, variables, functions and
 * options), as handed to extension factories.
 */
public interface StaticContext {

	/** The runtime of the query being compiled or run on this thread. */
	static QueryRuntime getInstance() {
		return DynamicContext.getInstance();
	}

	/** The runtime the query is compiled for. */
	QueryRuntime getRuntime();
}
