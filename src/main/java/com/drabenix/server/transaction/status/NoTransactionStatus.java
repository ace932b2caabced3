/*
 * Describes the state with no transaction. It may move to active or unknown, allows no resource
 * enlisting or de-enlisting, and decides which XA exceptions are dropped and which reach the user.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.CompletlyIgnoreExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;

import javax.transaction.Status;

public class NoTransactionStatus extends BaseStatus
{
	public NoTransactionStatus() {
		super("STATUS_NO_TRANSACTION", Status.STATUS_NO_TRANSACTION, new int[] {Status.STATUS_ACTIVE, Status.STATUS_UNKNOWN}, false, false, false);
	}

	/**
	 * Lets a subclass keep the no-transaction code while supplying its own name and transition
	 * table.
	 */
	protected NoTransactionStatus(String stateName, int[] possibleTransitionStates) {
		super(stateName, Status.STATUS_NO_TRANSACTION, possibleTransitionStates, false, false, false);
	}

	/**
	 * @see BaseStatus#getExceptionAction(TLXAException)
	 */
	@Override
	public ExceptionAction getExceptionAction(TLXAException ex) 
	{
		ExceptionAction ret;

		// Codes 3 to 9 and 100 to 107 are dropped, and every other code, including 0, 1, 2 and all
		// negatives, propagates. For example, 101 is ignored while -3 reaches the user.
		switch(ex.getErrorCode()) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
			// without a transaction these failures are ignored
			ret = new CompletlyIgnoreExceptionAction();
			break;
		default:
			ret = new PropogateExceptionAction(ex); // inform the user
			break;
		}

		return ret;
	}
}
