/*
 * Reload strategy that delegates to a reload handler: it decides whether a new transaction must be
 * forked, then takes the handler's lock and reloads.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

public class NativeReloadCollection implements ReloadCollection
{
	private final ReloadUpdateCollectionHandler m_handler;

	public NativeReloadCollection(ReloadUpdateCollectionHandler reloadHandler)
	{
		m_handler = reloadHandler;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.collections.ReloadCollection#reloadForUpdate(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean reloadForUpdate(QueryRuntime runtime) throws TLException
	{
		// The decision is made before the lock is taken and before the reload runs, and it is the
		// value the caller receives.
		boolean isNewSessionRequired = m_handler.determineToForkNewTransaction(runtime);
		// The lock is taken before the reload; nothing in this class releases it.
		m_handler.acquireLock();
		m_handler.reloadForUpdate(runtime);
		return isNewSessionRequired;
	}
}
