package com.drabenix.error.server;

/**
 * Thrown when the collection descriptor is invalid.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class CollectionDescriptorValidationException extends CollectionDescriptorException {
	private static final long serialVersionUID = 679461303L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDescriptorValidationException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDescriptorValidationException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
