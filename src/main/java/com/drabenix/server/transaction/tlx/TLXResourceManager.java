package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.datasources.file.manage.FileSystemXid;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.SystemException;
import javax.transaction.xa.Xid;

/**
 * XID         TLX TRANSACTION
 * --------    ---------------
 * xid 1  -->  transaction 1
 * xid 2  -->  transaction 2
 * xid 3  -->  transaction 3
 */

/**
 * TLXResourceManager class is a framework for creating, managing, and switching 
 * between transactions
 */
public class TLXResourceManager {

	/**
	 * Built eagerly and shared by all callers.
	 */
	private static TLXResourceManager INSTANCE = new TLXResourceManager();

	/**
	 * Hashmap of tlx transaction
	 * key : GlobalUniqueId of the Xid's global transaction id
	 * value : TLXTransaction
	 */
	private final Map m_globalIdToTransactionMap = Collections
			.synchronizedMap(new HashMap());

	private TLXResourceManager() {

	}

	/**
	 * gets instance of TLXResourceManager
	 * @return returns instance of TLXResourceManager
	 */
	public static TLXResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * adds TLXTransaction of XId
	 * @param trans the object of TLXTransaction
	 * @param xid ID of the tlx transaction
	 */
	private void addTransactionToInternal(TLXTransaction trans, Xid xid) {
		// Keyed on the global transaction id only, so Xids that differ only in branch qualifier
		// map to one transaction. A later put with the same key replaces the earlier one.
		m_globalIdToTransactionMap.put(
				new GlobalUniqueId(xid.getGlobalTransactionId()), trans);
	}

	/**
	 * creates New TLXTransaction for a given Xid
	 * @param xid ID of the TLXTransaction
	 * @return the object of TLXTransaction
	 */
	private TLXTransaction createNewTLXTransaction(Xid xid)
			throws SystemException {
		TLXTransaction trans = null;
		// Lookup and insert share one lock, so threads racing on the same new xid end up sharing
		// one transaction.
		synchronized (this) {
			trans = getTransactionFromInternalStructure(xid);
			if (trans == null) {
				try {
					trans = createTransaction(xid);
					addTransactionToInternal(trans, xid);
				} catch (TLException e) {
					// The TLException is attached as cause, since SystemException has no
					// constructor that takes one.
					SystemException se = new SystemException(
							"Unable to create a new transaction impl for xid "
									+ xid);
					se.initCause(e);
					throw se;
				}
			}
		}
		return trans;
	}

	private TLXTransaction createTransaction(Xid xid) throws TLException {
		return new TLXTransactionImpl(xid);
	}

	/**
	 * Removes the transaction of the given xid and releases it
	 * @param xid the xid of the transaction to end
	 */
	public void endTransaction(Xid xid) throws TLXAException {

		synchronized (this) {
			// Removing under the lock means only one caller gets the transaction back and releases
			// it. An unknown xid is ignored.
			TLXTransaction tranasction = (TLXTransaction) m_globalIdToTransactionMap
					.remove(new GlobalUniqueId(xid.getGlobalTransactionId()));
			if (tranasction != null) {
				tranasction.release();
				tranasction = null;
			}
		}
	}

	/**
	 * @return true if the xid of the current thread has a tlx transaction
	 */
	public boolean hasTLXTransaction() {
		boolean retval = false;
		// With no xid on the thread, false is returned without error.
		Xid xid = getXidOffThread();
		// A transaction of the file-system engine has no tlx transaction: its native calls run outside one.
		if (xid != null && !(xid instanceof FileSystemXid)) {
			retval = getTransactionFromInternalStructure(xid) != null;
			// An xid with no mapped transaction breaks the contract. The assert trips only when
			// assertions are enabled, while the exception is always thrown.
			assert (retval);
			if (!retval) {
				throw new RuntimeException(
						"A contract has been broken with the TLXTransaction.  An xid exists but there is no tlx transaction");
			}
		}
		return retval;
	}

	/**
	 * Gets an existing TLXTransaction or creates a new one based on the
	 * XID
	 * @param xid the xid can not be null
	 * @return the LTXTransaction for the given Xid
	 */
	public TLXTransaction getOrCreateTLXTransaction(Xid xid)
			throws SystemException, TLXAException {
		TLXTransaction trans = null;
		// First lookup without the lock; createNewTLXTransaction looks again under the lock before
		// creating.
		trans = getTransactionFromInternalStructure(xid);
		if (trans == null) {
			trans = createNewTLXTransaction(xid);
		}
		return trans;
	}

	/**
	 * Returns a transaction for a given xid
	 * @param xid the xid can not be null
	 * @return the transaction for the given xid
	 */
	public TLXTransaction getTLXTransaction(Xid xid) throws TLXAException {
		TLXTransaction transaction = (TLXTransaction) m_globalIdToTransactionMap
				.get(new GlobalUniqueId(xid.getGlobalTransactionId()));
		throwExceptionIfNoTransaction(transaction, xid);
		return transaction;
	}

	/**
	 * Based on the current activating thread the transaction is retrieved based on the
	 * current xid-> tlx transaction relationship.
	 * @return retuns the tlx transaction
	 * @throws TLXAException
	 */
	public TLXTransaction getTLXTransaction() throws TLXAException {
		TLXTransaction trans = null;
		Xid xid = getXidOffThread();
		if (xid != null) {
			trans = getTLXTransaction(xid);
		}
		// A missing mapping already threw inside getTLXTransaction(xid), so this check catches the
		// no-xid case. The exception then carries a null xid.
		throwExceptionIfNoTransaction(trans, xid);

		return trans;
	}

	private TLXTransaction getTransactionFromInternalStructure(Xid xid) {
		return (TLXTransaction) m_globalIdToTransactionMap
				.get(new GlobalUniqueId(xid.getGlobalTransactionId()));
	}

	private Xid getXidOffThread() {
		// The server's transaction manager must be a TLTransactionManager, or this cast throws
		// ClassCastException.
		TLTransactionManager trxManager = (TLTransactionManager) Server
				.getInstance().getTransactionManager();
		return trxManager.getTransactionId();
	}

	private void throwExceptionIfNoTransaction(TLXTransaction tlxTransaction,
			Xid xid) throws TLXAException {
		if (tlxTransaction == null) {
			throw new TLXAException(-4, xid);
		}
	}
}
