/*
 * Checked exception that carries an integer error code alongside its message, read back through
 * getErrorCode.
 */
package com.drabenix.server.transaction.tlx.exception;

public class TLXTransactionException extends Exception
{
    private int m_errorCode;

    public TLXTransactionException(int errorCode, String message)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public final int getErrorCode()
    {
        return m_errorCode;
    }
}
