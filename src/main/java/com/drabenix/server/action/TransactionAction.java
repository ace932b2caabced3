/*
 * Wraps an action in an internal transaction. preAction begins the transaction, postAction commits
 * it after success, and onError rolls it back after a failure. A commit failure is stored in
 * m_commitError. The overridden wasSuccessful and getError let that failure take precedence over
 * the wrapped action's result.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.transaction.InternalTransactionHandler;

public class TransactionAction extends ModifierAction {
	private TLException m_commitError;

	public TransactionAction(){}
	
	public TransactionAction(Action action) {
		super(action);
	}
	
	protected boolean preAction() {
		boolean isBegun = true;
		// Cleared on every run, so a commit error from an earlier run cannot linger.
		m_commitError = null;
		try {
			InternalTransactionHandler.getInstance().begin();
		}
		catch(TransactionSystemException exception) {
			// If no transaction was begun, the wrapped action is skipped entirely.
			isBegun = false;
			TraceLogMessage.error(exception.getMessage(),exception);
		}	
		return isBegun;
	}

	/**
	 * A failed commit falls back to rollback and is then the action's error, so the action reports
	 * failure. A failed rollback is only logged.
	 */
	protected void postAction() {
		try {
			InternalTransactionHandler.getInstance().commit();
		}
		catch(Exception exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
			m_commitError = new TLException(exception);
			try {
				InternalTransactionHandler.getInstance().rollback();
			}
			catch(Exception exc) {
				TraceLogMessage.error(exc.getMessage(),exc);
			}	
		}
	}

	protected void onError(Exception exception) {
		// Logs first, then rolls back. A rollback failure is only logged, so the original error
		// stays the one reported.
		super.onError(exception);
		try {
			InternalTransactionHandler.getInstance().rollback();
		}
		catch(Exception exc) {
			TraceLogMessage.error(exc.getMessage(),exc);
		}
	}

	public boolean wasSuccessful() {
		// For example, if the wrapped action succeeded but the commit threw, m_commitError is set;
		// this returns false and getError returns the commit error.
		return m_commitError == null && super.wasSuccessful();
	}

	public TLException getError() {
		return m_commitError != null ? m_commitError : super.getError();
	}
}
