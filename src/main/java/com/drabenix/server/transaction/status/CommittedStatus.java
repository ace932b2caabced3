/*
 * Describes the committed state. It may move only to no-transaction or unknown, allows no resource
 * enlisting or de-enlisting, and is not heuristic.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.TransactionFailedToCommitAfterASuccessfulPrepareException;

import javax.transaction.Status;

public class CommittedStatus extends BaseStatus
{
	public CommittedStatus() {
		// canTransition compares codes, so any status carrying the no-transaction or unknown code
		// is an accepted target.
		super("STATUS_COMMITTED", Status.STATUS_COMMITTED, new int[] {Status.STATUS_NO_TRANSACTION, Status.STATUS_UNKNOWN}, false, false, false);
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) 
	{
		// Any exception in this state is a problem.
		return new TransactionFailedToCommitAfterASuccessfulPrepareException(this);
	}
}
