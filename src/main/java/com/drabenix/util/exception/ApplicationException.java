package com.drabenix.util.exception;

/**
 * A failure of an application-level operation (locking, logging, ...), with an error code and arguments.
 */
public class ApplicationException extends ChainableException {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
