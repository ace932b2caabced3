package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;

import javax.transaction.Status;

/**
 * Each status is a shared singleton built during this class's static initialisation. It holds a
 * javax.transaction.Status code and the codes it may move to, and subclasses supply the exception
 * policy. Statuses are compared by identity in the heuristic classes, so new instances must not be
 * created for comparison.
 */
public abstract class BaseStatus {
	/**
	 * UNKNOWN_STATUS is a special status in that it is not a genuine Status. It is a special identifier for a Status
	 * that can not be known. The transation manager is allowed to return a status code of UNKNOWN.
	 */
	public static final BaseStatus STATUS_UNKNOWN = new UnknownStatus();

	/**
	 * Indicates that there is no transaction in place.
	 */
	public static final BaseStatus STATUS_NO_TRANSACTION = new NoTransactionStatus(); // 6;

	/**
	 * A transaction is associated with the target object and it is active. The application has started the transaction,
	 * and has not yet completed it. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_ACTIVE = new ActiveStatus(); // 0;

	/**
	 * A transaction is associated with the target object and it has been started and marked for rollback.
	 * 
	 * @see #STATUS_ACTIVE
	 * @see #STATUS_ROLLING_BACK
	 */
	public static final BaseStatus STATUS_MARKED_ROLLBACK = new MarkedRollbackStatus(); // 1;

	/**
	 * A transaction is associated with the target object and it has been completed, and the outcome was determined to
	 * be rollback. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_ROLLEDBACK = new RolledBackStatus(); // 4;

	/**
	 * A transaction is associated with the target object and it has been completed, and the outcome was determined to
	 * be commit. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_COMMITTED = new CommittedStatus(); // 3;

	/**
	 * A transaction is associated with the target object and it is in the process of rolling back. When this transition
	 * is complete the status returning must be {@link #STATUS_ROLLEDBACK} or {@link #STATUS_UNKNOWN}. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_ROLLING_BACK = new RollingBackStatus(); // 9;

	/**
	 * A transaction is associated with the target object and in the process of committing. When this transition is
	 * complete the state returning must be {@link #STATUS_COMMITTED} or {@link #STATUS_UNKNOWN}. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_COMMITTING = new CommittingStatus(); // 8;

	/**
	 * A transaction is associated with the target object and it has been prepared, but not yet completed. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_PREPARED = new PreparedStatus(); // 2;

	/**
	 * A transaction is associated with the target object and in the process of preparing. When this transition is
	 * complete the status returning must be {@link #STATUS_PREPARED}, {@link #STATUS_UNKNOWN} or
	 * <code>HeuristicStatus</code>. <br>
	 * To get a list of transition statuses refer to {@link #canTransition(BaseStatus)}
	 */
	public static final BaseStatus STATUS_PREPARING = new PreparingStatus(); // 7;
	
	/**
	 * No transaction is currently associated with the target object, and a transaction has been suspended.
	 * This is not part of the javax.transaction.Status interface.
	 */
	public static final BaseStatus STATUS_SUSPENDED = new SuspendedStatus();

	/**
	 * Indicates that an error occured which prevented the transaction manager from changing states impacting the
	 * completion of the transaction.
	 */
	public static final HeuristicStatus STATUS_HEURISTICALLY_COMMITTED = new HeuristicallyCommittedStatus();

	/**
	 * Indicates that an error occured which prevented the transaction manager from changing states impacting the
	 * completion of the transaction.
	 */
	public static final HeuristicStatus STATUS_HEURISTICALLY_ROLLEDBACK = new HeuristicallyRolledBackStatus();
	/**
	 * Indicates that an error occured which prevented the transaction manager from changing states impacting the
	 * completion of the transaction.
	 */
	public static final HeuristicStatus STATUS_HEURISTICALLY_MIXED = new HeuristicallyMixedStatus();

	/**
	 * The name is used only for toString. The table is a list of target status codes, not of
	 * status objects.
	 */
	private final String m_statusNameString;
	private final int m_statusI;
	private final int[] m_transitionTableI;
	private final boolean m_canEnlistResourcseB;
	private final boolean m_canDeenlistResourcesB;

	/**
	 * Only HeuristicStatus subclasses may set this flag, because CurrentStatus casts to
	 * HeuristicStatus whenever it is true.
	 */
	private final boolean m_isHeuristicB;

	/**
	 * Creates a new object of type BaseStatus with a subclasses representation of the status code.
	 * 
	 * @param statusCode
	 *            the unique status code
	 * @param possibleTransitionStates
	 *            an array representing the possible transistion for this state.
	 */
	protected BaseStatus(String statusName,
			int statusCode,
			int[] possibleTransitionStates,
			boolean canEnlistResources,
			boolean canDeenlistResources,
			boolean isHeuristic) {
		m_statusNameString = statusName;
		m_statusI = statusCode;
		// The array is kept as passed, not copied, so callers must not change it afterwards.
		m_transitionTableI = possibleTransitionStates;
		m_canEnlistResourcseB = canEnlistResources;
		m_canDeenlistResourcesB = canDeenlistResources;
		m_isHeuristicB = isHeuristic;
	}

	/**
	 * @return <code>true</code> if resources can be de-enlisted from the associated transaction, otherwise
	 *         <code>false</code> indicating that no more de-enlisting can be performed.
	 */
	public boolean canDeenlistResources() {
		return m_canDeenlistResourcesB;
	}

	/**
	 * @return <code>true</code> if resources can be enlisted with the associated transaction, otherwise
	 *         <code>false</code> indicating that no more enlisting can be performed.
	 */
	public boolean canEnlistResources() {
		return m_canEnlistResourcseB;
	}

	/**
	 * Retriees a boolean indicator as to whether it is possible to transition to the specified {@link BaseStatus}.
	 * 
	 * @param baseStatus
	 *            the target status to check
	 * @return <code>true</code> if the current {@link BaseStatus} can transition to {@link BaseStatus}, otherwise
	 *         <code>false</code>
	 */
	public boolean canTransition(BaseStatus baseStatus) {
		// An empty table means no transition is ever allowed.
		boolean canTransitionB = false;

		// The loop stops at the first match, so duplicate codes in a table are harmless.
		for (int i = 0; i < m_transitionTableI.length && !canTransitionB; i++) {
			// Matching is by code, not by object. A heuristic status therefore passes wherever its
			// base code does: heuristically committed counts as COMMITTED, heuristically rolled
			// back as ROLLEDBACK, and heuristically mixed as UNKNOWN.
			canTransitionB = baseStatus.getStatusCode() == m_transitionTableI[i];
		}

		return canTransitionB;
	}

	/**
	 * Retrieves the {@link BaseStatus} corresponding to the specified status code.
	 * 
	 * @param statusCode
	 *            the status code of which to return the corresponding {@link BaseStatus}.
	 * @return the corresponding {@link BaseStatus} to the specified status code.
	 * @see #getStatusCode() for a list of possible return codes.
	 */
	public static BaseStatus getBaseStatus(int statusCode) {
		// Only the plain singletons are returned. The heuristic and suspended statuses are never
		// produced by a code lookup.
		BaseStatus baseStatus = null;
		switch (statusCode) {
		case (Status.STATUS_ACTIVE):
			baseStatus = STATUS_ACTIVE;
			break;
		case (Status.STATUS_COMMITTED):
			baseStatus = STATUS_COMMITTED;
			break;
		case (Status.STATUS_COMMITTING):
			baseStatus = STATUS_COMMITTING;
			break;
		case (Status.STATUS_MARKED_ROLLBACK):
			baseStatus = STATUS_MARKED_ROLLBACK;
			break;
		case (Status.STATUS_NO_TRANSACTION):
			baseStatus = STATUS_NO_TRANSACTION;
			break;
		case (Status.STATUS_PREPARED):
			baseStatus = STATUS_PREPARED;
			break;
		case (Status.STATUS_PREPARING):
			baseStatus = STATUS_PREPARING;
			break;
		case (Status.STATUS_ROLLEDBACK):
			baseStatus = STATUS_ROLLEDBACK;
			break;
		case (Status.STATUS_ROLLING_BACK):
			baseStatus = STATUS_ROLLING_BACK;
			break;
		case (Status.STATUS_UNKNOWN):
			baseStatus = STATUS_UNKNOWN;
			break;
		default:
			// An unmapped code throws AssertionError when assertions are enabled. Otherwise it
			// falls through and null is returned.
			assert false;
			break;
		}

		return baseStatus;
	}

	/**
	 * Retrieves an exception action based on the error code of the exception thrown by the system, this provides
	 * subclasses the opportunity to handle any desired communication with the user.
	 * 
	 * @param txException the exception being thrown by the transaction system.
	 * @return the {@link ExceptionAction} that was taken for the given exception.
	 */
	public abstract ExceptionAction getExceptionAction(TLXAException txException);

	/**
	 * Retrieves the status code corresponding to the state's instance of status.
	 * 
	 * @return the status code of this {@link BaseStatus}.
	 */
	public int getStatusCode() {
		// Several statuses can share one code, so this value does not identify a status uniquely.
		return m_statusI;
	}

	/**
	 * Provides a true/false result as to whether the specified {@link BaseStatus} is a Heuristic status.
	 * 
	 * @return <code>true</code> if the {@link BaseStatus} object is a heuristic status such as a
	 *         {@link HeuristicStatus}, otherwise <code>false</code>
	 */
	public boolean isHeuristic() {
		return m_isHeuristicB;
	}

	/**
	 * Retrieves a string representing the state and status of the object.
	 * 
	 * @return a string representing the state and status of the object.
	 */
	@Override
	public String toString() {
		// This is the name given by the subclass, which is not always the constant's field name.
		return m_statusNameString;
	}
}
