/*
 * Exception with a message and, optionally, a cause; both constructors pass their arguments
 * straight to ChainableException.
 */
package com.drabenix.server.io.exception;

import com.drabenix.util.exception.ChainableException;

public class BinaryDataEncodingException extends ChainableException
{
    public BinaryDataEncodingException(String message)
    {
        super(message);
    }

    public BinaryDataEncodingException(String message, Exception e)
    {
        super(message, e);
    }
}
