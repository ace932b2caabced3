package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.IllegalTransitionException;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.xa.Xid;

/**
 * A status that carries a heuristic outcome. It reports a plain status code, but CurrentStatus
 * combines it with other statuses through getResultingHeursticStatus before the table is checked.
 */
public abstract class HeuristicStatus extends BaseStatus {
	/**
	 * The heuristic status enables us to take a given current base status and add on
	 * this heuristic information into the status, as well as return the corresponding {@link BaseStatus}.
	 * 
	 * @param statusName the status's string representation
	 * @param statusCode the status code this heuristic status is based off.
	 * @param possibleTransitionStates the list of valid transitions of the base status, may not be <code>null</code>.
	 */
	protected HeuristicStatus(String statusName, int statusCode, int[] possibleTransitionStates, boolean canEnlistResources, boolean canDeenlistResources, boolean isHeuristic)
	{
		// Subclasses must pass isHeuristic as true, since CurrentStatus casts to this type
		// whenever that flag is set.
		super(statusName, statusCode, possibleTransitionStates, canEnlistResources, canDeenlistResources, isHeuristic);
	}

	/**
	 * This retrieves the resulting heuristic state for the current transition. This must always be implemented
	 * on a class by class basis.
	 * 
	 * @param baseStatus the base status information that is used to calculate the correct heuristic transition.
	 * @return the resulting heuristic state.
	 * @throws IllegalTransitionException the exception throws whenever an illegal state is attempted
	 */
	public abstract BaseStatus getResultingHeursticStatus(BaseStatus baseStatus) throws IllegalTransitionException;

	/**
	 * This throw an appropriate transaction exception based on the state. For instance, if the current
	 * heuristic status is mixed, it will throw {@link javax.transaction.HeuristicMixedException} if the 
	 * transaction was commited under these terms.
	 * 
	 * @param xid the xid of the transaction that is in trouble.
	 * @throws HeuristicRollbackException heuristic on rollback exeption
	 * @throws HeuristicCommitException heuristic on commit exception
	 * @throws HeuristicMixedException heuristic mixed exceptions
	 */
	public abstract void throwAppropriateException(Xid xid)
		throws HeuristicRollbackException, HeuristicCommitException, HeuristicMixedException;
}
