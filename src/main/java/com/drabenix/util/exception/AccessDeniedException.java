package com.drabenix.util.exception;

/**
 * The current user may not see or use an object.
 */
public class AccessDeniedException extends ChainableException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
