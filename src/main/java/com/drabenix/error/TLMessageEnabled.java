package com.drabenix.error;

/**
 * Anything that can be written to a log as a coded, formatted message: the checked errors
 * ({@link TLException}) and the warnings ({@link TLWarning}).
 */
public interface TLMessageEnabled {

	/** The formatted message text. */
	String getMessage();

	/** True for an exception, false for a warning, which is only ever logged. */
	boolean isThrowable();

	/** The exception itself, or for a warning the error it reports (may be null). */
	TLException getTLException();
}
