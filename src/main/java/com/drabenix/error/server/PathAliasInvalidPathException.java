package com.drabenix.error.server;

import com.drabenix.error.ServerException;

/**
 * Thrown when the path of the path alias is invalid.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class PathAliasInvalidPathException extends ServerException {
	private static final long serialVersionUID = 468243640L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public PathAliasInvalidPathException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public PathAliasInvalidPathException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
