package com.drabenix.util.nlog;

/**
 * Raised when a log listener cannot be created from its context.
 */
public class LogCreateException extends LogException {

	private static final long serialVersionUID = 1L;

	public LogCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
