package com.drabenix.xquery.dynamic;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

/**
 * The runtime of the query being executed. {@link #getInstance()} gives the one of the current
 * thread, so that Java functions called from a query reach it.
 */
public interface DynamicContext extends QueryRuntime {

	/** The runtime of the query the current thread executes; outside any query, one of the engine. */
	static DynamicContext getInstance() {
		return Execution.current();
	}

	/** The schema definition of the query's virtual documents. */
	GenericSchemaDefinition getVirtualDefinition();
}
