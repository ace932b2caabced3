package com.drabenix.server.transaction;

import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.Server;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Wrapper for transactions inside of a nested procedures.
 * This class starts an internal transaction only if no transaction is associated with the current thread.
 * Otherwise, it will not do anything.
 */
public class InternalTransactionHandler {

	//
	// Static Member Data
	///
	private static final InternalTransactionHandler thisInstance =
		new InternalTransactionHandler();

	public static InternalTransactionHandler getInstance() {
		return thisInstance;
	}
	
	/**
	 * Begin an internal transaction.
	 * @return true if a Transaction was started, false if the Thread is already associated with a transaction
	 */
	public boolean begin()
	throws TransactionSystemException {
		// True only when this call started the transaction. commit and rollback act on whatever
		// transaction the thread holds, so callers must use this result to decide whether to end
		// it.
		boolean bStartedXactHere = false;
		try {
			// NO_TRANSACTION is compared by reference, so the manager must return that exact
			// object to mean "none".
			if ( TLTransactionManager.NO_TRANSACTION == getTransactionManager().getTransaction() ) {
				getTransactionManager().beginInternal();
				bStartedXactHere = true;
			}
		}
		catch(Exception ex)
		{
			// Every failure, including from beginInternal, comes out as
			// TransactionSystemException.
			throw new TransactionSystemException(ex);
		}
		return bStartedXactHere;
	}
	/**
	 * Commit the internal transaction associated with the current thread.
	 * 
	 * @throws RollbackException
	 * @throws HeuristicMixedException
	 * @throws HeuristicRollbackException
	 */
	public void commit()
	throws RollbackException, HeuristicMixedException, HeuristicRollbackException, TransactionSystemException
	{
		try {
			// With no transaction on the thread, commit does nothing.
			if (TLTransactionManager.NO_TRANSACTION != getTransactionManager().getTransaction()) {
				getTransactionManager().commitInternal();
			}
		}
		catch(SystemException ex)
		{
			throw new  TransactionSystemException(ex);
		}
	}
	
	/**
	 * Rollback an internal transaction assocated with this Thread.
	 */
	public void rollback() 
	throws TransactionSystemException {
		try {
			if (TLTransactionManager.NO_TRANSACTION != getTransactionManager().getTransaction()) {
				// If the internal rollback reports false, the transaction is marked rollback-only
				// so it can never commit later.
				if (!getTransactionManager().rollbackInternal()){
					getTransactionManager().setRollbackOnly();
				}
			}
		}
		catch(SystemException ex)
		{
			throw new  TransactionSystemException(ex);
		}
	
	}

	//Helpers
	/**
	 * Access the TransactionManager implementation for this component.
	 * 
	 * @return
	 */
	private TLTransactionManager getTransactionManager() {
		// Assumes the server's manager is a TLTransactionManager; any other type fails here with
		// ClassCastException.
		return (TLTransactionManager ) Server.getInstance().getTransactionManager();
	}
	
	public boolean hasTransaction() throws SystemException {
		// True when the thread's transaction is anything other than NO_TRANSACTION.
		return !(TLTransactionManager.NO_TRANSACTION).equals(
				getTransactionManager().getTransaction());
	}
}
