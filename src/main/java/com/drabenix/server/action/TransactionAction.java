package com.drabenix.server.action;

import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.transaction.InternalTransactionHandler;

public class TransactionAction extends ModifierAction {

	public TransactionAction(){}
	
	public TransactionAction(Action action) {
		super(action);
	}
	
	/**
	 * If the internal transaction cannot begin, the wrapped action is skipped.
	 */
	protected boolean preAction() {
		boolean isBegun = true;
		try {
			InternalTransactionHandler.getInstance().begin();
		}
		catch(TransactionSystemException exception) {
			isBegun = false;
			TraceLogMessage.error(exception.getMessage(),exception);
		}	
		return isBegun;
	}

	/**
	 * A failed commit falls back to rollback. Both failures are only logged, so no error reaches
	 * the caller from this step.
	 */
	protected void postAction() {
		try {
			InternalTransactionHandler.getInstance().commit();
		}
		catch(Exception exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
			try {
				InternalTransactionHandler.getInstance().rollback();
			}
			catch(Exception exc) {
				TraceLogMessage.error(exc.getMessage(),exc);
			}	
		}
	}

	/**
	 * When the wrapped action fails, the error is logged first and then the transaction is rolled
	 * back.
	 */
	protected void onError(Exception exception) {
		super.onError(exception);
		try {
			InternalTransactionHandler.getInstance().rollback();
		}
		catch(Exception exc) {
			TraceLogMessage.error(exc.getMessage(),exc);
		}
	}
}
