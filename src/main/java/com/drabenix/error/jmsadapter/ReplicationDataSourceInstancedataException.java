package com.drabenix.error.jmsadapter;

import com.drabenix.error.ServerException;

/**
 * Thrown when the replication data source instance data is invalid.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class ReplicationDataSourceInstancedataException extends ServerException {
	private static final long serialVersionUID = 1073618320L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public ReplicationDataSourceInstancedataException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public ReplicationDataSourceInstancedataException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
