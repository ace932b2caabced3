/*
 * Represents a transaction branch heuristically rolled back. It carries the rolled-back status
 * code but is flagged heuristic, and allows no resource enlisting or de-enlisting.
 * getResultingHeursticStatus merges it with another status, which CurrentStatus then uses as the
 * real transition target, so these rules decide what a heuristic rollback combined with another
 * outcome becomes. It throws HeuristicRollbackException on request and defers exception actions to
 * the rolled-back status.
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

public class HeuristicallyRolledBackStatus extends HeuristicStatus
{
	/**
	 * Creates a new object of type {@link HeuristicallyRolledBackStatus}<br>
	 */
	public HeuristicallyRolledBackStatus() {
		// Because it shares STATUS_ROLLEDBACK's code, getBaseStatus(code) never returns this
		// object, and canTransition accepts it wherever rolled back is listed. Its own table lists
		// rolled back, so it may still move to the plain rolled-back status.
		super("STATUS_HEURISTICALLY_ROLLEDBACK", Status.STATUS_ROLLEDBACK, new int[] {Status.STATUS_ROLLEDBACK, Status.STATUS_NO_TRANSACTION, Status.STATUS_UNKNOWN}, false, false, true);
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
		BaseStatus heuristicStatus; 
		// for now only allow comparisons of the same
		if(status.getClass() == this.getClass()) {
			heuristicStatus = this;
		} else {
			heuristicStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED; 
		}
		return heuristicStatus;
	}
	
	private BaseStatus handleNonHeursticCombination(BaseStatus status) throws IllegalTransitionException
	{
		BaseStatus heuristicStatus = null;
		// The comparisons are by identity with the shared singletons. Rolled back keeps the
		// heuristic rollback, committed makes it mixed, and no-transaction and unknown pass
		// through. Anything else, such as preparing, throws IllegalTransitionException.
		if(status == BaseStatus.STATUS_ROLLEDBACK) {
			heuristicStatus = BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK;
		} else if (status == BaseStatus.STATUS_NO_TRANSACTION) {
			heuristicStatus = BaseStatus.STATUS_NO_TRANSACTION;
		} else if (status == BaseStatus.STATUS_COMMITTED) {
			heuristicStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED;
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
		throw new HeuristicRollbackException(
				"A transaction branch for the given transaction[" + xid + "] has been heuristically rolled" +
				" back by the resource manager.");
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex)
	{
		// For this exception, there is no anomolous behavior.
		return BaseStatus.STATUS_ROLLEDBACK.getExceptionAction(ex);
	}
}
