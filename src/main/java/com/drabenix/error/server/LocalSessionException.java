package com.drabenix.error.server;

/**
 * Thrown when the local session failed.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class LocalSessionException extends SessionException {
	private static final long serialVersionUID = 314459201L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public LocalSessionException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public LocalSessionException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
