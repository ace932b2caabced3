package com.drabenix.server.admin;

import com.drabenix.util.exception.ChainableException;

/**
 * A NoSuchFunctionGroupException is thrown when the function group name has not been defined
 *
 */
public class NoSuchFunctionGroupException extends ChainableException
{
	public NoSuchFunctionGroupException(String message)
	{
		super(message);
	}

	public NoSuchFunctionGroupException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NoSuchFunctionGroupException(String message, String formatMessage, Object[] params)
	{
		// The superclass receives formatMessage before message.
		super(formatMessage, message, params);
	}

	public NoSuchFunctionGroupException(String message, String formatMessage, Object[] params, Throwable cause)
	{
		super(formatMessage, message, params, cause);
	}
}
