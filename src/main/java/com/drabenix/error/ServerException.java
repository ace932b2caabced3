package com.drabenix.error;

/**
 * The root of the errors raised by the server's modules; each module has a base below it
 * (e.g. {@code error.server.InMemoryException}).
 */
public class ServerException extends TLException {

	private static final long serialVersionUID = 1303391826L;

	public ServerException(String code, String externalCode) {
		super(code, externalCode);
	}

	public ServerException(String code, String externalCode, Throwable cause) {
		super(code, externalCode, cause);
	}
}
