package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

/**
 * This interface defines the reload collection operation need to acquire an
 * exclusive lock before reload.
 * 
 */
public interface ReloadCollection {

	/**
	 * Information needed to reload collection and acquire a physical lock if
	 * needed.
	 * 
	 * @param runtime
	 *            runtime to use, passed only for issuing interrupt checks on
	 *            the runtime. Can be null.
	 * @return true if a reload was needed and took place, false otherwise
	 * @throws TLException
	 *             an error occurred during reload.
	 */
	boolean reloadForUpdate(QueryRuntime runtime) throws TLException;
}
