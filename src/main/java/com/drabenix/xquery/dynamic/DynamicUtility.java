package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;

/**
 * Helpers for Java functions called from a query.
 */
public final class DynamicUtility {

	private DynamicUtility() {
	}

	/**
	 * Logs a message of the level (1 fatal, 2 error, 4 warning, 8 info, 16 debug) on the runtime of
	 * the current query, which hands it to the query's context. The caller goes on (and returns its
	 * fallback value). Outside a query, errors and fatal errors are thrown and the rest is dropped.
	 */
	public static void log(int level, TLException exception) throws TLException {
		DynamicContext context = DynamicContext.getInstance();
		if (context != null)
			context.log(level, exception);
		else if (level <= 2)
			throw exception;
	}
}
