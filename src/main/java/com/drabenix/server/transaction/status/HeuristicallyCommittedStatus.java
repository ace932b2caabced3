/*
 * Represents a heuristically committed outcome. It carries the committed status code but is
 * flagged heuristic. getResultingHeursticStatus merges it with another status, and CurrentStatus
 * uses that result as the real transition target, so the merge rules decide what a heuristic
 * commit combined with another outcome becomes. It throws HeuristicCommitException on request and
 * defers exception actions to the committed status.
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

public class HeuristicallyCommittedStatus extends HeuristicStatus
{
	/**
	 * Creates a new object of type {@link HeuristicallyCommittedStatus}<br>
	 */
	public HeuristicallyCommittedStatus() {
		// Because it shares STATUS_COMMITTED's code, getBaseStatus(code) returns plain committed,
		// never this object. canTransition also accepts it wherever committed is listed.
		super("STATUS_HEURISTICALLY_COMMITTED", Status.STATUS_COMMITTED, new int[] {Status.STATUS_COMMITTED, Status.STATUS_NO_TRANSACTION, Status.STATUS_UNKNOWN}, false, false, true);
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
		// The comparisons are by identity with the shared singletons. Rolled back gives mixed,
		// committed keeps this status, and no-transaction and unknown pass through unchanged.
		// Anything else, such as active, throws IllegalTransitionException.
		if(status == BaseStatus.STATUS_ROLLEDBACK) {
			heuristicStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED;

		} else if (status == BaseStatus.STATUS_NO_TRANSACTION) {
			heuristicStatus = BaseStatus.STATUS_NO_TRANSACTION;
			
		} else if (status == BaseStatus.STATUS_COMMITTED) {
			heuristicStatus = this;
			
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
		throw new HeuristicCommitException("The transaction [" + xid + "] has been heuristically committed.");
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex)
	{
		// For this exception, there is no anomolous behavior.
		return BaseStatus.STATUS_COMMITTED.getExceptionAction(ex);
	}
	
}
