package com.drabenix.xquery;

import com.drabenix.error.TLException;

/**
 * Optional trace logger a runtime reports query errors to.
 */
public interface TLLogger {
	void logError(QueryRuntime runtime, String message) throws TLException;
}
