package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.xquery.common.QueryException;

import java.util.Iterator;
import java.util.LinkedList;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Runs the queued actions in insertion order once the transaction commits. Each is wrapped in
 * SynchronousAction, so it runs on the processor while this thread waits.
 */
public class OnCommitSynchActions extends ModifierAction implements Synchronization {
	private LinkedList<Action> m_actions;
	
	public OnCommitSynchActions(Action action) {
		m_actions = new LinkedList<Action>();
		addAction(action);
	}

	/**
	 * Actions added after registration still run at commit, because the list is read only when
	 * fired. Id, success and error are those of the action added last.
	 */
	public void addAction(Action action) {
		m_actions.addLast(new SynchronousAction(action));
		target(action);
	}
	
	public void doExecute() throws TLException {
		try {
			Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
			if(transaction != null && transaction.getStatus() != Status.STATUS_NO_TRANSACTION)
				transaction.registerSynchronization(this);
			else
				fireAction();
		}
		catch(RollbackException exception) {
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
	
	/**
	 * On rollback or any other outcome, the queued actions are dropped and never run.
	 */
	public void afterCompletion(int status) {
		if(status == Status.STATUS_COMMITTED)
			fireAction();
		else
			m_actions.clear();
	}

	public void beforeCompletion() {
	}
	
	private void fireAction() {

		// A failing action records its error and does not stop the rest, because execute() catches
		// TLException.
		Iterator<Action> iter = m_actions.iterator();
		Action a;
		
		while (iter.hasNext()) {
			a = iter.next();
			a.execute();
		}
		m_actions.clear(); // Clean the list, so these actions are not fired twice.
		
	}
}
