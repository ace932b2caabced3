/*
 * Defers a wrapped action until the current transaction commits. doExecute registers this object
 * as a JTA synchronization when a transaction exists, and otherwise fires at once. afterCompletion
 * fires only on committed status, so a rollback drops the action. m_isSynchronous decides whether
 * firing runs the action on the calling thread or hands it to the server processor.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.xquery.common.QueryException;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class OnCommitAction extends ModifierAction implements Synchronization {
	private boolean m_isSynchronous;
	
	public OnCommitAction(Action action) {
		this(action, true);
	}
	
	public OnCommitAction(Action action, boolean isSynchronous) {
		super(action);
		m_isSynchronous = isSynchronous;
	}
	
	/**
	 * This override replaces ModifierAction.doExecute, so preAction and postAction are never
	 * called here.
	 */
	public void doExecute() throws TLException {
		try {
			Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
			// NO_TRANSACTION is compared by reference, so only null or that exact marker counts as
			// having no transaction.
			if(transaction != null && transaction != TLTransactionManager.NO_TRANSACTION)
				transaction.registerSynchronization(this);
			else
				fireAction();
		}
		catch(RollbackException exception) {
			// Registration failures, such as a transaction already marked for rollback, become
			// user errors that execute records as this action's failure.
			throw QueryException.userError(exception.getMessage());
		}
		catch(SystemException exception) {
			throw QueryException.userError(exception.getMessage());
		}
	}	
	
	protected boolean preAction() {
		return true;
	}

	protected void postAction() {
	}
	
	public void afterCompletion(int status) {
		if(status == Status.STATUS_COMMITTED)
			fireAction();
	}

	public void beforeCompletion() {
	}
	
	private void fireAction() {
		if(m_isSynchronous)
			getAction().execute();
		else
			Server.getInstance().getProcessor().execute(getAction());
	}
}
