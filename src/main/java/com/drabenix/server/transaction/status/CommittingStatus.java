/*
 * Describes the committing state. It may move to committed, rolling-back or unknown, and allows no
 * resource enlisting or de-enlisting.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.TransactionFailedToCommitAfterASuccessfulPrepareException;

import javax.transaction.Status;

public class CommittingStatus extends BaseStatus
{
	public CommittingStatus() {
		super("COMMITTING_STATUS", Status.STATUS_COMMITTING, new int[] {Status.STATUS_COMMITTED, Status.STATUS_ROLLING_BACK, Status.STATUS_UNKNOWN}, false, false, false);
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) 
	{
		// The error code is never read. Every exception yields the same failed-to-commit action,
		// built from this status rather than from the exception.
		return new TransactionFailedToCommitAfterASuccessfulPrepareException(this); 
	}
}
