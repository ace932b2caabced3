/*
 * A SystemException raised when a transaction is asked to move between two statuses that may not
 * follow each other.
 */
package com.drabenix.server.transaction.exceptions;

import com.drabenix.server.transaction.status.BaseStatus;

import javax.transaction.SystemException;

public class IllegalTransitionException extends SystemException
{
    public IllegalTransitionException(BaseStatus fromStatus, BaseStatus toStatus) {
        // Each status is bracketed through string concatenation, so a null status shows as [null]
        // rather than failing.
        super("The transition from state " 
                + "[" + fromStatus + "] to state " + "[" + toStatus + "] is not"
                + " legal."
                + " There is a problem with the transaction mananger.  The "
                + "transaction is now in an inconsistent state");
    }    
}
