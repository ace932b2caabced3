package com.drabenix.error.tlx;

import com.drabenix.error.server.CollectionException;

/**
 * Thrown when the native collection could not be created.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class CollectionCreateException extends CollectionException {
	private static final long serialVersionUID = 107350493L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionCreateException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionCreateException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
