package com.drabenix.error.server;

import com.drabenix.error.ServerException;

/**
 * Thrown when the group could not be deleted.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class GroupDeleteException extends ServerException {
	private static final long serialVersionUID = 776100841L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public GroupDeleteException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public GroupDeleteException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
