/*
 * Pools JXJoinQuery objects for a transaction. New ones are built directly from the requested data
 * model version with a zero handle, and release frees the native object behind each pooled entry.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;

import java.util.Iterator;

public class ExtendedJoinQueryInTransactionHandler extends
		AbstractQueryInTransactionHandler {

	protected void release() {
		for (Iterator it = getUseList().iterator(); it.hasNext();) {
			((JXJoinQuery) it.next()).release();
			// Removing through the iterator empties each list as its objects are released, so a
			// second release call finds nothing to free again.
			it.remove();
		}

		for (Iterator it = getFreeList().iterator(); it.hasNext();) {
			((JXJoinQuery) it.next()).release();
			it.remove();
		}
	}

	protected void obtainedNewQueryObjectAndSetAsCurrent(int dataModelVersion)
			throws TLException {
		setObject(new JXJoinQuery(dataModelVersion, 0L));
	}

	/**
	 * Same scan as the base class, but it casts to JXJoinQuery because the base version expects
	 * TLXNativeQuery.
	 */
	protected Object isAbleToObtainReusableQueryObject(int dataModelVersion) {
		m_currentQuery = null;
		if (m_freeList.size() > 0) {
			boolean found = false;
			int x = 0;
			while (x < m_freeList.size() && !found) {
				if (((JXJoinQuery) m_freeList.get(x)).getDataModelVersion() == dataModelVersion) {
					found = true;
					break;
				}
				x++;
			}
			m_currentQuery = ((!found) ? null : m_freeList.remove(x));
		}

		return m_currentQuery;
	}
}
