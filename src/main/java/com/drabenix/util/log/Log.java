/*
 * Declares five levels, debug to fatal, each with a message-only method and a
 * message-plus-throwable method. It also declares one enabled check per level, so a caller can
 * test a level before building its message.
 */
package com.drabenix.util.log;

/**
 * A simple leveled log of messages and exceptions.
 */
public interface Log {

	void debug(String message);

	void debug(String message, Throwable exception);

	void info(String message);

	void info(String message, Throwable exception);

	void warn(String message);

	void warn(String message, Throwable exception);

	void error(String message);

	void error(String message, Throwable exception);

	void fatal(String message);

	void fatal(String message, Throwable exception);

	/**
	 * Each check tells whether messages at its level are recorded.
	 */
	boolean isLoggingEnabledForDebug();

	boolean isLoggingEnabledForInfo();

	boolean isLoggingEnabledForWarning();

	boolean isLoggingEnabledForError();

	boolean isLoggingEnabledForFatal();
}
