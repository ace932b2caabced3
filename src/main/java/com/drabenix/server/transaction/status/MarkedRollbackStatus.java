/*
 * Describes a transaction marked for rollback. It may move only to rolling-back or unknown, allows
 * no resource enlisting or de-enlisting, and turns every exception into a rollback action whatever
 * its error code.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.RollbackExceptionAction;

import javax.transaction.Status;

public class MarkedRollbackStatus extends BaseStatus
{
	public MarkedRollbackStatus() {
		super("MARKED_ROLLBACK_STATUS", Status.STATUS_MARKED_ROLLBACK, new int[] {Status.STATUS_ROLLING_BACK, Status.STATUS_UNKNOWN}, false, false, false);
	}
	
	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) 
	{
		return new RollbackExceptionAction(ex); 
	}

}
