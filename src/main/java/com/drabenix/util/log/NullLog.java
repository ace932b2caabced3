/*
 * Implements Log as one shared instance: each logging method discards its arguments and each level
 * check returns false.
 */
package com.drabenix.util.log;

/**
 * A {@link Log} that is off at every level and drops everything.
 */
public final class NullLog implements Log {

	private static final NullLog m_instance = new NullLog();

	private NullLog() {
	}

	/**
	 * Returns the interface type and the same instance to every caller; the class holds no state,
	 * so one instance serves all uses.
	 */
	public static Log getInstance() {
		return m_instance;
	}

	public void debug(String message) {
	}

	public void debug(String message, Throwable exception) {
	}

	public void info(String message) {
	}

	public void info(String message, Throwable exception) {
	}

	public void warn(String message) {
	}

	public void warn(String message, Throwable exception) {
	}

	public void error(String message) {
	}

	public void error(String message, Throwable exception) {
	}

	public void fatal(String message) {
	}

	public void fatal(String message, Throwable exception) {
	}

	/**
	 * Every check returns false, so callers that test a level first skip building their messages
	 * entirely.
	 */
	public boolean isLoggingEnabledForDebug() {
		return false;
	}

	public boolean isLoggingEnabledForInfo() {
		return false;
	}

	public boolean isLoggingEnabledForWarning() {
		return false;
	}

	public boolean isLoggingEnabledForError() {
		return false;
	}

	public boolean isLoggingEnabledForFatal() {
		return false;
	}
}
