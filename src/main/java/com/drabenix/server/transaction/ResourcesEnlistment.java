/*
 * Enlists or delists an XAResource with the server's current transaction, but only when one exists
 * and its status is active; otherwise both calls return without doing anything. Any failure is
 * wrapped in the matching enlistment or delistment exception.
 */
package com.drabenix.server.transaction;

import com.drabenix.error.transaction.XaResourceDelistmentException;
import com.drabenix.error.transaction.XaResourceEnlistmentException;
import com.drabenix.server.Server;
import com.drabenix.server.transaction.status.BaseStatus;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class ResourcesEnlistment {

	/**
	 * Single shared instance, created eagerly; the class holds no fields of its own.
	 */
	private static final ResourcesEnlistment INSTANCE = new ResourcesEnlistment();
	
	public static final ResourcesEnlistment getInstance(){
		return INSTANCE;
	}
	
	public void enlist(final XAResource resource) throws XaResourceEnlistmentException{
		try {
			if( hasTransactionAndInActiveStatus() ){
				Server.getInstance().getTransactionManager().getTransaction().enlistResource(resource);
			}
		} catch (Exception e) {
			// Every exception is wrapped here, including the SystemException from the status
			// check.
			throw new XaResourceEnlistmentException(e);
		}
	}
	
	public void delist(final XAResource resource)  throws XaResourceDelistmentException{
		try {
			if( hasTransactionAndInActiveStatus() ){
				// TMSUCCESS tells the transaction that the resource's work ended normally.
				Server.getInstance().getTransactionManager().getTransaction().delistResource(resource, XAResource.TMSUCCESS);
			}
		} catch (Exception e) {
			throw new XaResourceDelistmentException(e);
		}
	}
	
	private boolean hasTransactionAndInActiveStatus() throws SystemException{
		final Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
		// NO_TRANSACTION is compared by reference as a sentinel. Any status other than active,
		// such as marked rollback, makes enlist and delist no-ops.
		return  transaction != TLTransactionManager.NO_TRANSACTION && transaction.getStatus() == BaseStatus.STATUS_ACTIVE.getStatusCode();
		
	}
	
}
