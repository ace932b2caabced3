package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;

import javax.transaction.SystemException;

/**
 * Holds the live status and at most one pending status. prepareTransition checks a move and parks
 * it, commitTransition applies it, and rollbackTransition drops it. transition applies a checked
 * move at once.
 */
public class CurrentStatus
{
	protected BaseStatus m_currentStatus;
	protected BaseStatus m_preparedStatus;
	protected boolean m_isPreparedB;
	
	/**
	 * Constructs a CurrentStatus helps manage the current status, along with a transition status.
	 */
	public CurrentStatus() {
		super();
		// A new tracker starts with no transaction and nothing pending.
		m_currentStatus = BaseStatus.STATUS_NO_TRANSACTION;
		m_preparedStatus = null;
		m_isPreparedB = false;
	}
	
	
	/**
	 * Commits the prepared transaction to the current status, its is very important to note that if the prepared
	 * transaction is null that then a <code>SystemException</code> will be thrown. In this case an error occured in
	 * the Transaction Manager state graph and there is a problem.
	 * 
	 * @throws SystemException
	 */
	public void commitTransition()
		throws SystemException
	{
		// The flag, not a null check on the pending status, decides whether a commit is allowed.
		if(m_isPreparedB) {
			setStatus(m_preparedStatus);
		} else {
			throw new SystemException("The current status is not prepared and therefore can not be committed");
		}
	}
	
	/**
	 * This drops the current status, and forces a transistion starting from the new status.
	 * 
	 * @param forcedStatus the specified status to transition from.
	 */
	public void forceTransition(BaseStatus forcedStatus) {
		// The new status is taken without any table check, and any pending move is dropped.
		m_currentStatus = forcedStatus;
		rollbackTransition();
	}
	
	/**
	 * Retrieves the current common base status.
	 * 
	 * @return the current status.
	 */
	public BaseStatus getCurrentStatus() {
		return m_currentStatus;
	}
	
	/**
	 * This retrieves the exception action for the current state based on the tx exception specified. This will
	 * always return an exception action and will base the rules on the the status return by the 
	 * {@link #getPreparedOrActiveStatus()}.
	 * 
	 * @param exception the exception that was thrown by the underlying system.
	 * @return the appropriate exception action based on the current state and prepared state.
	 */
	public ExceptionAction getExceptionAction(TLXAException exception) {
		ExceptionAction exceptionAction;
		// A pending status, when present, sets the exception policy instead of the current one.
		// For example, once PREPARED is pending, error 6 becomes a heuristic rollback.
		BaseStatus status = this.getPreparedOrActiveStatus();
		exceptionAction = status.getExceptionAction(exception);
		// The triggering exception is attached to whichever action was chosen.
		exceptionAction.setParentException(exception);
		return exceptionAction;
	}
	
	private BaseStatus getPreparedOrActiveStatus() {
		BaseStatus status = this.getPreparedTransitionStatus();
		if(status == null) {
			status = getCurrentStatus();
		}
		return status;
	}
	
	/**
	 * Returns what the prepared transition is.
	 * 
	 * @return the prepared status, or <code>null</code> if no transition is prepared.
	 */
	public BaseStatus getPreparedTransitionStatus() {
		return m_preparedStatus;
	}
	
	// Heuristic transitions
	private void handleHeuristicTransition(HeuristicStatus heuristicStatus, boolean isPrepared)
			throws IllegalTransitionException {
		// combine the heuristic status with the current status
		
		BaseStatus actualNewStatus = heuristicStatus.getResultingHeursticStatus(this.getCurrentStatus());
		
		// The combined result is still checked against the table. For example, from ACTIVE,
		// heuristically committed cannot combine with ACTIVE and throws
		// IllegalTransitionException.
		handleTransition(actualNewStatus, isPrepared);
	}
	
	// General Transitions
	private void handleTransition(BaseStatus baseState, boolean isPrepared)
		throws IllegalTransitionException
	{
		BaseStatus targetState;
		
		// A heuristic current status folds the requested one into itself. For example, current
		// heuristically rolled back plus COMMITTED gives heuristically mixed, which passes because
		// its code is UNKNOWN.
		if((m_currentStatus).isHeuristic()) {
			// a heuristic current status determines the resulting target status
			targetState = ((HeuristicStatus)m_currentStatus).getResultingHeursticStatus(baseState);
		} else {
			targetState = baseState;
		}

		if((m_currentStatus).canTransition(targetState)) {
			if(isPrepared) {
				m_preparedStatus = targetState;
				m_isPreparedB = true;
			} else {
				setStatus(targetState);
			}
		} else {
			// The exception names the status that was requested, not the recombined target.
			throw new IllegalTransitionException(m_currentStatus, baseState);
		}
	}
	
	/**
	 * This transitions to the specified state but waits for a commit.
	 * 
	 * 
	 * @param toStatus the target status state to transition to.
	 * @throws IllegalTransitionException
	 * @throws SystemException
	 */
	public void prepareTransition(BaseStatus toStatus) 
		throws IllegalTransitionException, SystemException
	{
		// A null target is ignored and leaves state unchanged.
		if(toStatus == null) {
			return;
		}
		
		// Only one move may be pending, so a second prepare without a commit or rollback fails.
		if(m_isPreparedB) {
			throw new SystemException(
					"There is already a pending transition, there is an error in the transaction mananger");
		}
		
		if (toStatus.isHeuristic() == false) {
			handleTransition(toStatus, true);
		} else {
			HeuristicStatus heuristicStatus = (HeuristicStatus) toStatus;
			handleHeuristicTransition(heuristicStatus, true);
		}
	}
	
	public void reprepareTransition(HeuristicStatus heuristicStatus) 
		throws IllegalTransitionException, SystemException
	{
		if(m_isPreparedB) {
			// The heuristic is folded into the pending status without another table check against
			// the current status.
			m_preparedStatus = heuristicStatus.getResultingHeursticStatus(m_preparedStatus);
		} else {
			throw new SystemException("The current status has not been prepared and therefore can not be re-prepared");
		}
	}
	
	/**
	 * Removes any prepared status.
	 */
	public void rollbackTransition() {
		// The current status is left as it is.
		m_isPreparedB = false;
		m_preparedStatus = null;
	}
	
	/**
	 * Sets the current status to a base status and removes any prepared status. This will not check the
	 * resulting state.
	 * 
	 * @param newState the new current status.
	 */
	public void setStatus(BaseStatus newState) {
		// There is no table check here. commitTransition relies on the check made at prepare time.
		m_currentStatus = newState;
		m_isPreparedB = false;
		m_preparedStatus = null;
	}
	
	/**
	 * Transitions to the specified base status. This will go into the final state.
	 * 
	 * @param baseState the base staus to transition to.
	 * @throws IllegalTransitionException
	 */
	public void transition(BaseStatus baseState) throws IllegalTransitionException {
		// The move takes effect immediately and discards any pending move.
		if (baseState.isHeuristic() == false) {
			handleTransition(baseState, false);
		} else {
			HeuristicStatus heuristicStatus = (HeuristicStatus) baseState;
			handleHeuristicTransition(heuristicStatus, false);
		}

	}

	/**
	 * Takes the current transaction back to the inschoate state.
	 */
	public void reset() {
		this.setStatus(BaseStatus.STATUS_NO_TRANSACTION);
	}

}
