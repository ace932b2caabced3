package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * Base of the server's general-purpose errors that chain a cause: a {@link TLException} whose text is given
 * when it is thrown (optionally as a pattern with [{0}]-style placeholders filled from its arguments) and
 * whose code may be set afterwards. Wrapping another TLException keeps that error's code until
 * {@link #setCode(String)} gives one of its own.
 */
public class ChainableException extends TLException {

	private static final long serialVersionUID = 1L;

	private final String m_text;

	public ChainableException() {
		this(null, null, null, null);
	}

	public ChainableException(String message) {
		this(null, message, null, null);
	}

	public ChainableException(String message, Throwable cause) {
		this(null, message, null, cause);
	}

	/**
	 * @param format the message as a pattern with [{0}]-style placeholders
	 * @param message the plain message, used when there is no pattern
	 * @param args the pattern's arguments
	 */
	public ChainableException(String format, String message, Object[] args) {
		this(format, message, args, null);
	}

	public ChainableException(String format, String message, Object[] args, Throwable cause) {
		super(null, null, cause);
		m_text = format != null ? format : message;
		if (args != null)
			setArguments(args);
	}

	public void setCode(String code) {
		m_errorCode = code;
	}

	/** Sets the arguments filled into the message pattern. */
	public void setArgs(Object[] args) {
		setArguments(args);
	}

	public String getUnformatedMessage(String language) {
		return m_text;
	}
}
