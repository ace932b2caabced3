/*
 * Pools JXQuery objects from the xquery package for a transaction. New ones are constructed from
 * the requested data model version with a zero handle. Release returns every pooled object,
 * whether in use or idle, through JniQueryPool.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.xquery.tlx.jni.JXQuery;

import java.util.Iterator;

final class ExtendedQueryInTransactionHandler extends
		AbstractQueryInTransactionHandler {

	protected void release() {
		for (Iterator it = getUseList().iterator(); it.hasNext();) {
			JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance();
			JniQueryPool.releaseTransparentXMLQueryObject((JXQuery) it.next());
		}

		// Each list is cleared only after its loop has finished, so the iteration is never
		// disturbed by removal; both lists end empty.
		getUseList().clear();

		for (Iterator it = getFreeList().iterator(); it.hasNext();) {
			JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance();
			JniQueryPool.releaseTransparentXMLQueryObject((JXQuery) it.next());
		}

		getFreeList().clear();

	}

	protected void obtainedNewQueryObjectAndSetAsCurrent(int dataModelVersion)
			throws TLException {
		setObject(new JXQuery(dataModelVersion, 0L));
	}

	/**
	 * Overrides the base scan so that free entries are read as JXQuery objects when matching the
	 * data model version.
	 */
	protected Object isAbleToObtainReusableQueryObject(int dataModelVersion) {
		m_currentQuery = null;
		if (m_freeList.size() > 0) {
			boolean found = false;
			int x = 0;
			while (x < m_freeList.size() && !found) {
				if (((JXQuery) m_freeList.get(x)).getDataModelVersion() == dataModelVersion) {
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
