package com.drabenix.server.transaction;

import com.drabenix.util.xml.QName;

import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

/**
 * This interface adds TIG specific functionality to the standard <code>Transaction</code>
 * interface.
 *
 */
public interface TIGTransaction extends Transaction {
	
	/**
	 * Resume the transaction context association of the calling thread with 
	 * the transaction represented by this Transaction object. 
	 * The Transaction object thread is resued, associated with the current transaction context,
	 * and resumed.
	 * @return boolean a value which indicates if the resume succeeded or caused no change in state.
	 * @exception InvalidTransactionException
	 *             Thrown if the thread is associated with other transaction
	 *             context.
	 * @exception IllegalStateException
	 *            Thrown if the transaction in the target object is in the
	 *            prepared state or the transaction is inactive.
	 * @exception SystemException
	 *            Thrown if the transaction manager encounters an
	 *            unexpected error condition
	 * @see javax.transaction.Transaction
	 */
	public boolean resume() throws IllegalStateException,InvalidTransactionException,SystemException;
	
	/**
	 * Suspend the association of the calling thread with the 
	 * transaction represented by this Transaction object. When this method 
	 * returns, the calling thread is not associated with a transaction.
	 * @throws IllegalStateException
	 *            Thrown if the transaction in the target object is in the
	 *            prepared state or the transaction is inactive.
	 * @throws SystemException
	 *            Thrown if the transaction manager encounters an
	 *            unexpected error condition
	 * @see javax.transaction.Transaction
	 */
	public void suspend() throws IllegalStateException, SystemException;
	
	/**
	 * Determines if the supplied <code>QName</code> has already been crossed
	 * by the transaction.
	 *
	 * @param name The name being checked against the transaction's crossed resources.
	 * @return  True is a resource with the same name was crossed.  Otherwise
	 * 	false is returned.
	 */
	public boolean has( QName name );
	
	/**
	 * Identifier of this transaction as a whole.
	 */
	public Xid getXid();
	
	public boolean isInternalTransaction();
	
}
