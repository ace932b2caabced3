package com.drabenix.error.tlx;

import com.drabenix.error.server.CollectionException;

/**
 * Thrown when the native collection could not be deleted.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class CollectionDeleteException extends CollectionException {
	private static final long serialVersionUID = 445358588L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDeleteException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDeleteException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
