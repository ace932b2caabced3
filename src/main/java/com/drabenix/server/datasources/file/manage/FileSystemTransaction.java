/*
 * Transaction for the file data source that tracks only a status code and a list of
 * synchronizations, with the real commit and rollback work delegated to CacheManager. A
 * transaction starts active with a freshly generated FileSystemXid, and setRollbackOnly marks it
 * so that a later commit rolls back and throws instead. Commit and rollback both set the final
 * status first, then notify every registered synchronization, then run the cache step.
 */
package com.drabenix.server.datasources.file.manage;

import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.transaction.SynchronizationList;
import com.drabenix.server.transaction.TIGTransaction;
import com.drabenix.server.transaction.TLSynchronization;
import com.drabenix.server.transaction.TLSynchronizationDelegate;
import com.drabenix.server.transaction.TransactionProperties;
import com.drabenix.util.xml.QName;

import java.util.Iterator;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class FileSystemTransaction implements TIGTransaction {
	
	private final boolean m_isInternal;    
	private int m_status;
	private Xid m_Xid;
	private final SynchronizationList m_synchronizationList;
	
	public FileSystemTransaction(final boolean isInternal) {
		m_isInternal = isInternal;
		m_status = Status.STATUS_ACTIVE;
		m_Xid = new FileSystemXid();
		m_synchronizationList = new SynchronizationList();
	}

	@Override
	public boolean resume() throws IllegalStateException,
			InvalidTransactionException, SystemException {
		return false;
	}

	@Override
	public void suspend() throws IllegalStateException, SystemException {
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		// A rollback-only transaction is rolled back in full, synchronizations included, before
		// RollbackException is raised, so the caller is left with a finished transaction.
		if(m_status == Status.STATUS_MARKED_ROLLBACK) {
			rollback();
			throw new RollbackException("The transaction [" + m_Xid + "] was marked rollback only and has been rolled back.");
		}
		m_status = Status.STATUS_COMMITTED;
		m_synchronizationList.afterCompletion(m_status);
		// Synchronizations have already been told the transaction committed when this runs, so a
		// cache failure here cannot be reported back to them; any Throwable is logged and rethrown
		// as a SystemException with the original as its cause.
		try {
			CacheManager.commit();
		} catch(Throwable t) {
			TraceLogMessage.error(t);
			final SystemException se = new SystemException();
			se.initCause(t);
			throw se;
		}
	}

	/**
	 * Resources are not tracked: delist and enlist both report success without storing anything.
	 */
	@Override
	public boolean delistResource(XAResource resource, int flags)
			throws IllegalStateException, SystemException {
		return true;
	}

	@Override
	public boolean enlistResource(XAResource resource) throws RollbackException,
			IllegalStateException, SystemException {
		return true;
	}

	@Override
	public int getStatus() throws SystemException {
		return m_status;
	}

	@Override
	public void registerSynchronization(Synchronization synchronization)
			throws RollbackException, IllegalStateException, SystemException {
		final TLSynchronization sync;
		
		// Foreign synchronizations are wrapped so the list holds only TLSynchronization objects,
		// which has() relies on when it casts each entry.
		if(synchronization instanceof TLSynchronization) {
			sync = (TLSynchronization)synchronization;
		} else {
			sync = new TLSynchronizationDelegate(synchronization);
		}
		
		m_synchronizationList.addSynchronization(sync);
	}

	@Override
	public void rollback() throws IllegalStateException, SystemException {
		m_status = Status.STATUS_ROLLEDBACK;
		m_synchronizationList.afterCompletion(m_status);
		try {
			CacheManager.rollback();
		} catch(Throwable t) {
			TraceLogMessage.error(t);
			final SystemException se = new SystemException();
			se.initCause(t);
			throw se;
		}
	}

	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		m_status = Status.STATUS_MARKED_ROLLBACK;
	}

	@Override
	public Xid getXid() {
		return m_Xid;
	}

	@Override
	public boolean isInternalTransaction() {
		return m_isInternal;
	}
	
	@Override
	public boolean has(final QName option) {
		boolean has = false;
		// Only the cache-population option is looked up, compared by reference; any other option
		// gives false, as does an empty synchronization list.
		if(option == TransactionProperties.CACHE_POPULATION) {
			final Iterator i = m_synchronizationList.iterator();
			while(i.hasNext()) {
				final TLSynchronization se = (TLSynchronization)i.next();
				if(se.is(option)) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

}
