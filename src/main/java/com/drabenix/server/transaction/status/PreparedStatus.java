/*
 * Describes the prepared state. It may move to committing, rolling-back or unknown, allows no
 * resource enlisting or de-enlisting, and turns selected XA error codes into heuristic outcomes.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.HeuristicallyCompleteExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;

import javax.transaction.Status;

public class PreparedStatus extends BaseStatus
{
	public PreparedStatus() {
		super("STATUS_PREPARED", Status.STATUS_PREPARED, new int[] {Status.STATUS_COMMITTING, Status.STATUS_ROLLING_BACK, Status.STATUS_UNKNOWN}, false, false, false);
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) 
	{
		ExceptionAction ret;
		
		// Error codes 3 and 7 give a heuristic commit, 6 a heuristic rollback, and 5 and 8 a mixed
		// outcome. Code 4 and every other value propagate to the caller.
		switch(ex.getErrorCode()) {
		case 3:
		case 7:
			// this one is commit
			ret = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_COMMITTED); 
			break;
		case 6:
			ret = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK);
			break;

		case 5:
		case 8:
			ret = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_MIXED);
			break;

		default:
			ret = new PropogateExceptionAction(ex); // inform the user
			break;
		}

		return ret;
	}
}
