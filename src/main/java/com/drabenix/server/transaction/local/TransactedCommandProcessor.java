/*
 * Runs queued commands on the server singleton's processor inside the internal transaction,
 * committing after they succeed. On any failure it rolls back, logs, and rethrows the failure
 * wrapped. On both paths it then returns the request's user session to user mode, flags it for
 * termination and releases it.
 */
package com.drabenix.server.transaction.local;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.ntask.activeobject.AsyncCommandProcessor;

public class TransactedCommandProcessor extends AsyncCommandProcessor {
	public TransactedCommandProcessor() {
		super(Server.getInstance().getProcessor());
	}

	@Override
	public void execute() {
		try {
			super.execute();
			InternalTransactionHandler.getInstance().commit();
		} catch (Throwable ex) {
			TraceLogMessage.debug("TransactedCommandProcessor.execute()", ex);
			try {
				// A rollback failure is only logged, so the rethrow below always carries the
				// original failure.
				InternalTransactionHandler.getInstance().rollback();
			} catch (Throwable t) {
				TraceLogMessage.debug("TransactedCommandProcessor.execute()", t);
			}
			// The wrapping lets checked throwables leave execute(), which declares none.
			throw (new RuntimeException(ex.getMessage(), ex));
		} finally {
			try {
				// A TLException here is logged and swallowed, so it cannot replace the exception
				// being thrown.
				Session session = RequestStateManager.getUserSession();
				session.returnToUserMode();
				session.flagForTermination();
				session.release();
			} catch (TLException e) {
				TraceLogMessage.debug("TransactedCommandProcessor.execute()", e);
			}
		}
	}
}
