package com.drabenix.error;

/**
 * The root of the errors found when a document, descriptor or dataset is validated.
 */
public class ValidationException extends TLException {

	private static final long serialVersionUID = 315987936L;

	public ValidationException(String code, String externalCode) {
		super(code, externalCode);
	}

	public ValidationException(String code, String externalCode, Throwable cause) {
		super(code, externalCode, cause);
	}
}
