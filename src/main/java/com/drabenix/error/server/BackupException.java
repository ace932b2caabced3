package com.drabenix.error.server;

import com.drabenix.error.ServerException;

/**
 * Thrown when the backup operation failed.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class BackupException extends ServerException {
	private static final long serialVersionUID = 188501185L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public BackupException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public BackupException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
