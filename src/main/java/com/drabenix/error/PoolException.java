package com.drabenix.error;

/**
 * The root of the errors raised by the server's resource pools ({@code error.pool}).
 */
public class PoolException extends TLException {

	private static final long serialVersionUID = 1093817736L;

	public PoolException(String code, String externalCode) {
		super(code, externalCode);
	}

	public PoolException(String code, String externalCode, Throwable cause) {
		super(code, externalCode, cause);
	}
}
