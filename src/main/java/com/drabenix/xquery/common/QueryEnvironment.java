package com.drabenix.xquery.common;

import com.drabenix.xquery.QueryRuntime;

/**
 * Saved engine state handed to Queriable.loadState when a prepared statement is reloaded.
 */
public interface QueryEnvironment {
	QueryRuntime getQueryRuntime();
}
