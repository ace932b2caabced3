/*
 * Keeps query objects for one transaction in two synchronized lists, one for objects in use and
 * one for idle ones, plus a single current query. isAbleToObtainReusableQueryObject moves a
 * matching idle object out of the free list and makes it current. Subclasses supply how a new
 * current object is created and how all pooled objects are released.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.TLXNativeQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AbstractQueryInTransactionHandler class provides abstraction 
 * to the handle of query object in a transaction 
 */
abstract class AbstractQueryInTransactionHandler {

	protected List<Object> m_usedList;
	protected List<Object> m_freeList;
	protected Object m_currentQuery;

	protected AbstractQueryInTransactionHandler() {
		// The synchronized wrappers make each single add or remove call atomic; iterating over
		// them is not locked by the wrapper.
		m_usedList = Collections.synchronizedList(new ArrayList<Object>());
		m_freeList = Collections.synchronizedList(new ArrayList<Object>());
		m_currentQuery = null;
	}

	protected void addToUsedList(Object query) {
		m_usedList.add(query);
	}

	protected void addToFreeList(final Object query) {
		m_freeList.add(query);
	}

	protected boolean removeFromUsedList(final Object query) {
		return m_usedList.remove(query);
	}

	protected boolean removeFromFreeList(final Object query) {
		return m_freeList.remove(query);
	}

	protected List<Object> getUseList() {
		return m_usedList;
	}

	protected List<Object> getFreeList() {
		return m_freeList;
	}

	/**
	 * Scans the free list in order and removes the first object whose data model version is equal,
	 * making it current. For example, free versions [3,5,5] with a request for 5 remove the entry
	 * at index 1. When the list is empty or nothing matches, the current query is cleared and null
	 * is returned. Each entry must be a TLXNativeQuery or the cast throws.
	 */
	protected Object isAbleToObtainReusableQueryObject(int dataModelVersion) {

		m_currentQuery = null;
		if (!m_freeList.isEmpty()) {
			boolean found = false;
			int x = 0;
			while (x < m_freeList.size() && !found) {
				if (((TLXNativeQuery) m_freeList.get(x))
						.getDataModelVersion() == dataModelVersion) {
					found = true;
					break;
				}
				x++;
			}
			m_currentQuery = ((!found) ? null : m_freeList.remove(x));
		}

		return m_currentQuery;
	}

	/**
	 * Precondition: the free list is non-empty, otherwise get(0) throws IndexOutOfBoundsException.
	 * It takes the first idle object whatever its data model version.
	 */
	protected void setReusableQueryObjectAsCurrentEnlistedQueryObject() {
		m_currentQuery = getFreeList().get(0);
		getFreeList().remove(0);
	}

	protected synchronized void setObject(Object query) {
		m_currentQuery = query;
	}

	protected synchronized Object getCurrentQueryObject() {
		return m_currentQuery;
	}

	protected abstract void obtainedNewQueryObjectAndSetAsCurrent(
			int dataModelversion) throws TLException;

	protected abstract void release();
}
