package com.drabenix.util.exception;

/**
 * A requested operation failed as a whole; the cause tells why.
 */
public class InvalidOperationException extends ChainableException {

	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
