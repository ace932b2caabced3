/*
 * A SystemException saying that a transaction moving to a given status got back an XA error code
 * that this move does not allow.
 */
package com.drabenix.server.transaction.exceptions;

import com.drabenix.server.transaction.status.BaseStatus;

import javax.transaction.SystemException;

public class IllegalStateSystemException extends SystemException 
{
    public IllegalStateSystemException(BaseStatus baseStatus, int errorCode) {
        // The code appears by its symbolic name from TLXAException.getErrorName, so an unmapped
        // code reads UNKNOWN.
        super("An illegal exception state was found.  The transaction was "
                        + "attempting to transition to " + baseStatus + " when "
                        + "exception code " + TLXAException.getErrorName(errorCode) + " "
                        + "was returned.  This is not a legal state. "); 
    }
}
