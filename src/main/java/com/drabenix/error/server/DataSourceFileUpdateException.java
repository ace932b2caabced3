package com.drabenix.error.server;

/**
 * Thrown when the data source file could not be updated.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class DataSourceFileUpdateException extends DataSourceException {
	private static final long serialVersionUID = 124612046L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public DataSourceFileUpdateException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public DataSourceFileUpdateException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
