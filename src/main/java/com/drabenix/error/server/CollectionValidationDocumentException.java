package com.drabenix.error.server;

/**
 * Thrown when the validation document of the collection could not be processed.
 * The base of the more specific errors of its kind; it has no code of its own and passes theirs up unchanged.
 */
public class CollectionValidationDocumentException extends CollectionException {
	private static final long serialVersionUID = 349005824L;

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionValidationDocumentException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionValidationDocumentException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
	}
}
