package com.drabenix.server.transaction;

import com.drabenix.util.concurrent.Lock;
import com.drabenix.util.concurrent.ReentrantLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.Synchronization;

/**
 * List to keep track of all the registered <code>Synchronization</code> objects.
 * 
 */
public class SynchronizationList {
	private List<TLSynchronization> m_synchronizationList; 
	/**
	 * m_lockObject guards the list in add, beforeCompletion and afterCompletion. m_lock is a
	 * separate lock handed to every added synchronization, so all of them share one lock.
	 */
	private final Object m_lockObject = new Object();
	private Lock m_lock;

	/** Constructor */
	public SynchronizationList() {
		m_synchronizationList = new ArrayList<TLSynchronization>();
		m_lock = new ReentrantLock(); 
	}

	/** Get the iterator to the list*/
	public Iterator<TLSynchronization> iterator() {
		return m_synchronizationList.iterator();
	}

	/**
	 * Add a synchronization object to the list in order defined by it's
	 * sort order.
	 * 
	 * @param sync A <code>TLSynchronization</code> which is to be added to the list.<br>
	 * If it equals an item already stored in the list it will not be added.
	 *
	 */
	public void addSynchronization(TLSynchronization sync) {
		assert sync != null : "SynchronizationList::addSynchronization(): sync is null.";
		synchronized(m_lockObject) {
			boolean doNotAdd = false;

			TLSynchronization currentSync = null;
			int size = m_synchronizationList.size();

			// i ends as the index of the first entry that sync compares greater than, or size if
			// there is none. This keeps the list in descending compareTo order, and entries that
			// compare equal stay ahead of sync. E.g. if sync compares greater only than the 2nd
			// and 3rd of three entries, then i = 1.
			int i = size;
			for (int j = 0; j < size; j++) {
				currentSync = m_synchronizationList.get(j);
				if (currentSync != null) {

					// is synchronization equally weighted to one of the existing
					// synchronizations -- it should be a complete duplicate and
					// is rejected.
					doNotAdd |= currentSync.equals(sync);

					if (i == size) {
						if (sync.compareTo(currentSync) > 0)
							i = j;
					}
				}
			}
			// The lock is handed over even when sync is rejected as a duplicate.
			sync.setLock(m_lock);
			if (!doNotAdd) {
				if (i == size)
					m_synchronizationList.add(sync);
				else
					m_synchronizationList.add(i, sync);
			}
		}
	}

	/**
	 * @see javax.transaction.Synchronization#afterCompletion(int)
	 */
	public void afterCompletion(int status) {
		synchronized(m_lockObject) {
			for(TLSynchronization  sync : m_synchronizationList ){
				((Synchronization) sync).afterCompletion(status);
			}
			// The list is left empty once every registered synchronization has been notified.
			m_synchronizationList.clear();
		}
	}

	/**
	 * @see javax.transaction.Synchronization#beforeCompletion()
	 */
	public void beforeCompletion() {
		synchronized(m_lockObject) {
			for(TLSynchronization  sync : m_synchronizationList ){
				((Synchronization) sync).beforeCompletion();
			}
		}
	}
}
