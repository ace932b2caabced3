package com.drabenix.error.server;

/**
 * Thrown when the data source could not be deleted.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class DataSourceDeleteException extends DataSourceException {
	private static final long serialVersionUID = 1728055484L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public DataSourceDeleteException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public DataSourceDeleteException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
