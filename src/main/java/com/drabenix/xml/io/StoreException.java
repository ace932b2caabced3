package com.drabenix.xml.io;

import com.drabenix.error.TLException;

/**
 * Raised by a sink when it cannot store an event. The message is carried as the external code.
 */
public class StoreException extends TLException {

	private static final long serialVersionUID = 1L;

	public StoreException(String message, Throwable cause) {
		super(null, message, cause);
	}

	public void setCode(String code) {
		m_errorCode = code;
	}

	public void setArgs(Object[] arguments) {
		setArguments(arguments);
	}
}
