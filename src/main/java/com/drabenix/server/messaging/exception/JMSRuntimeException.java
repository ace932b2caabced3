/*
 * Unchecked exception for JMS communication failures, carrying a message and optionally the
 * causing throwable.
 */
package com.drabenix.server.messaging.exception;

/**
 * Runtime exception in JMS communication
 */
public class JMSRuntimeException extends RuntimeException
{
    public JMSRuntimeException(String msg)
    {
        super(msg);
    }

    public JMSRuntimeException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
