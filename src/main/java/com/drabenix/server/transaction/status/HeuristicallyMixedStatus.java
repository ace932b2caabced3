/*
 * Represents a transaction heuristically both committed and rolled back. It carries the unknown
 * status code, is flagged heuristic, and may move only to no-transaction or unknown. Merged with
 * any committed, rolled-back or heuristic status it stays mixed, while no-transaction and unknown
 * pass through. It throws HeuristicMixedException and handles XA exceptions as the unknown status
 * does.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.Status;
import javax.transaction.xa.Xid;

public class HeuristicallyMixedStatus extends HeuristicStatus
{
	/**
	 * Creates a new object of type {@link HeuristicallyMixedStatus}<br>
	 */
	public HeuristicallyMixedStatus() {
		// Sharing the unknown code means getBaseStatus(code) returns STATUS_UNKNOWN, not this
		// object. canTransition accepts it in any table that lists unknown.
		super("STATUS_HEURISTICALLY_MIXED", Status.STATUS_UNKNOWN, new int[] {Status.STATUS_NO_TRANSACTION, Status.STATUS_UNKNOWN}, false, false, true);
	}

	/**
	 * @see HeuristicStatus#getResultingHeursticStatus(BaseStatus)
	 */
	@Override
	public BaseStatus getResultingHeursticStatus(BaseStatus baseStatus) throws IllegalTransitionException
	{
		BaseStatus heuristicStatus;
		if(baseStatus.isHeuristic()) {
			heuristicStatus = handleHeuristicCombination((HeuristicStatus)baseStatus);
		} else {
			heuristicStatus = handleNonHeursticCombination(baseStatus);
		}
		return heuristicStatus;
	}
	
	private BaseStatus handleHeuristicCombination(HeuristicStatus status)
	{
		// Mixed absorbs every heuristic status, including another mixed one, so its argument is
		// never read.
		return BaseStatus.STATUS_HEURISTICALLY_MIXED;
	}
	
	private BaseStatus handleNonHeursticCombination(BaseStatus status) throws IllegalTransitionException
	{
		BaseStatus heuristicStatus = null;
		// Both committed and rolled back leave the result mixed. A status such as active or
		// preparing is rejected with IllegalTransitionException.
		if(status == BaseStatus.STATUS_ROLLEDBACK || status == BaseStatus.STATUS_COMMITTED) {
			heuristicStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED;
		} else if (status == BaseStatus.STATUS_NO_TRANSACTION) {
			heuristicStatus = BaseStatus.STATUS_NO_TRANSACTION;
		} else if (status == BaseStatus.STATUS_UNKNOWN) {
			heuristicStatus = BaseStatus.STATUS_UNKNOWN;
		} else {
			throw new IllegalTransitionException(this, status);
		}
		return heuristicStatus;
	}

	/**
	 * @see HeuristicStatus#throwAppropriateException(javax.transaction.xa.Xid)
	 */
	@Override
	public void throwAppropriateException(Xid xid)
		throws HeuristicRollbackException, HeuristicCommitException, HeuristicMixedException
	{
		throw new HeuristicMixedException(
				"The transaction [" + xid + "] has been heuristically committed" +
				" and rolled back.");
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex)
	{
		return BaseStatus.STATUS_UNKNOWN.getExceptionAction(ex);
	}
	
}
