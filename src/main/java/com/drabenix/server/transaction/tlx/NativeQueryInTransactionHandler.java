/*
 * Pools native TLXNativeQuery objects for a transaction. New ones are acquired from JniQueryPool
 * by data model version, reuse relies on the base class scan, and release hands every pooled
 * object back to the pool.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.JXQuery;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;

import java.util.Iterator;

final class NativeQueryInTransactionHandler extends
		AbstractQueryInTransactionHandler {

	protected void release() {
		for (Iterator it = getUseList().iterator(); it.hasNext();) {
			JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance();
			JniQueryPool.releaseTransparentQueryObject((JXQuery) it.next());
		}
		getUseList().clear();
		for (Iterator it = getFreeList().iterator(); it.hasNext();) {
			JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance();
			JniQueryPool.releaseTransparentQueryObject((JXQuery) it.next());
		}

		getFreeList().clear();
	}

	protected void obtainedNewQueryObjectAndSetAsCurrent(int dataModelVersion)
			throws TLException {
		JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance();
		setObject(JniQueryPool.acquireTransparentQueryObject(dataModelVersion));
	}

	/**
	 * Precondition: a current query has been set and is a TLXNativeQuery; with none set, the call
	 * throws NullPointerException.
	 */
	protected void setFlagToReleaseFileHandle(boolean release) {
		((TLXNativeQuery) getCurrentQueryObject())
				.setFlagToReleaseFileHandle(release);
	}

}
