package com.drabenix.util.nlog;

/**
 * Raised when a log manager or listener class cannot be loaded or instantiated.
 */
public class LogClassLoaderException extends LogException {

	private static final long serialVersionUID = 1L;

	public LogClassLoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
