/*
 * Reload strategy whose update reload does nothing and always returns false.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

public class FileSystemReloadCollection implements ReloadCollection
{
	/* (non-Javadoc)
	 * @see com.drabenix.server.collections.ReloadCollection#reloadForUpdate(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean reloadForUpdate(QueryRuntime runtime) throws TLException
	{
		return false;
	}
}
