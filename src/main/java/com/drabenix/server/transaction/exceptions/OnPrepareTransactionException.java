/*
 * Unchecked exception that holds a TLException, handed to the base class and read back through
 * getException.
 */
package com.drabenix.server.transaction.exceptions;

import com.drabenix.error.TLException;

public class OnPrepareTransactionException extends TLTransactionRuntimeException 
{
    public OnPrepareTransactionException(TLException exception) {
        super(exception);
    }
}
