/*
 * Abstract unchecked base that stores a TLException for subclasses and exposes it through
 * getException.
 */
package com.drabenix.server.transaction.exceptions;

import com.drabenix.error.TLException;

public abstract class TLTransactionRuntimeException extends RuntimeException 
{
    protected final TLException m_tlException;
    
    public TLTransactionRuntimeException(TLException tlException) {
        // No message or cause is set, so the wrapped error is reachable only through getException.
        super();
        m_tlException = tlException;
    }

    public TLException getException() {
        return m_tlException;
    }
}
