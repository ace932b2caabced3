/*
 * A chainable checked exception raised when an admin listing or document fetch fails, often
 * wrapping the underlying cause.
 */
package com.drabenix.server.admin;

import com.drabenix.util.exception.ChainableException;

/**
 * Thrown when an administrative operation fails
 *
 */
public class AdminOperationException extends ChainableException
{
	public AdminOperationException(String message)
	{
		super(message);
	}

	public AdminOperationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The superclass receives formatMessage before message, the reverse of this constructor's
	 * parameter order.
	 */
	public AdminOperationException(String message, String formatMessage, Object[] params)
	{
		super(formatMessage, message, params);
	}

	public AdminOperationException(String message, String formatMessage, Object[] params, Throwable cause)
	{
		super(formatMessage, message, params, cause);
	}
}
