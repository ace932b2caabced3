/*
 * Registers a wrapped action to run only if the current transaction rolls back. With no active
 * transaction, doExecute does nothing and the action never runs. afterCompletion fires on
 * rolled-back status, either on the calling thread or through the server processor, as
 * m_isSynchronous decides.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.xquery.common.QueryException;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class OnRollbackAction extends ModifierAction implements Synchronization {
	private boolean m_isSynchronous;
	
	public OnRollbackAction(Action action) {
		this(action, true);
	}
	
	public OnRollbackAction(Action action, boolean isSynchronous) {
		super(action);
		m_isSynchronous = isSynchronous;
	}
	
	public void doExecute() throws TLException {
		try {
			Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
			// A transaction counts as active by its status, not by comparison with a marker
			// object.
			if(transaction != null && transaction.getStatus() != Status.STATUS_NO_TRANSACTION)
				transaction.registerSynchronization(this);
		}
		catch(RollbackException exception) {
			// Registration errors become user errors, which execute records as this action's
			// failure.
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
		if(status == Status.STATUS_ROLLEDBACK) {
			// In synchronous mode the action runs inside afterCompletion, and its TLException is
			// recorded on the action itself.
			if(m_isSynchronous)
				getAction().execute();
			else
				Server.getInstance().getProcessor().execute(getAction());
		}
	}

	public void beforeCompletion() {
	}
}
