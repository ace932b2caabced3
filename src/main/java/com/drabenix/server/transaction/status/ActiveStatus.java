/*
 * Describes the active transaction state. It may move to marked-rollback, no-transaction,
 * preparing, rolling-back, rolled-back, unknown or committed. It is marked non-heuristic, allows
 * resources to be enlisted and de-enlisted, and maps XA exception error codes to actions.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.RollbackExceptionAction;

import javax.transaction.Status;

public class ActiveStatus extends BaseStatus {
	/**
	 * Creates a new object of type {@link ActiveStatus}<br>
	 */
	public ActiveStatus() {
		// The three flags allow enlisting, allow de-enlisting, and mark the state non-heuristic.
		super("ACTIVE_STATUS",
				Status.STATUS_ACTIVE,
				new int[] {
						Status.STATUS_MARKED_ROLLBACK, Status.STATUS_NO_TRANSACTION,
						Status.STATUS_PREPARING, Status.STATUS_ROLLING_BACK, Status.STATUS_ROLLEDBACK,
						Status.STATUS_UNKNOWN, Status.STATUS_COMMITTED
				},
				true,
				true,
				false);
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) {
		ExceptionAction ret;
		
		// Error codes -2 to -9 give a rollback action, and every other code, including -1, zero
		// and all positive codes, is propagated. For example, -4 gives a RollbackExceptionAction
		// and 5 a PropogateExceptionAction.
		switch(ex.getErrorCode()) {
		// The following Exception Go to Rollback
		case -2:
		case -3:
		case -4:
		case -5:
		case -6:
		case -7:
		case -8:
		case -9:
			ret = new RollbackExceptionAction(ex);
			break;
		// The following excetions will pass to the user
		default:
			ret = new PropogateExceptionAction(ex);
			break;
		}
		
		return ret;
	}

}
