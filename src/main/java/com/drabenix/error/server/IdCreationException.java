package com.drabenix.error.server;

/**
 * Thrown when the id could not be created.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class IdCreationException extends NamesException {
	private static final long serialVersionUID = 731381195L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public IdCreationException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public IdCreationException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
