/*
 * Adapts a LogListener to the Log interface: each level method and its exception overload funnel
 * into one private method with that level's shared event constant, the message and an optional
 * exception. The level checks ask the listener with the same constants, so a caller's check and
 * the later write agree.
 */
package com.drabenix.util.nlog;

import com.drabenix.util.log.Log;

/**
 * Presents a {@link LogListener} as a {@link Log}: each call becomes an event of the matching level
 * carrying the message and the exception.
 */
public final class LogListenerToLogAdapter implements Log {

	private final LogListener m_listener;

	public LogListenerToLogAdapter(LogListener listener) {
		// A null listener is replaced by the shared NullLogListener, so m_listener is never null
		// and every call on such an adapter is dropped.
		m_listener = listener == null ? NullLogListener.getInstance() : listener;
	}

	private void log(LogEvent prototype, String message, Throwable exception) {
		// The test uses the level's shared constant, so when the level is off no event is made or
		// filled.
		if (m_listener.isEnabledFor(prototype)) {
			LogEvent event = prototype.newFor(m_listener);
			event.set("message", message);
			// The exception field is set only when one is given.
			if (exception != null) {
				event.set("exception", exception);
			}
			m_listener.log(event);
		}
	}

	public void debug(String message) {
		log(LogEvent.DEBUG, message, null);
	}

	public void debug(String message, Throwable exception) {
		log(LogEvent.DEBUG, message, exception);
	}

	public void info(String message) {
		log(LogEvent.INFO, message, null);
	}

	public void info(String message, Throwable exception) {
		log(LogEvent.INFO, message, exception);
	}

	public void warn(String message) {
		log(LogEvent.WARN, message, null);
	}

	public void warn(String message, Throwable exception) {
		log(LogEvent.WARN, message, exception);
	}

	public void error(String message) {
		log(LogEvent.ERROR, message, null);
	}

	public void error(String message, Throwable exception) {
		log(LogEvent.ERROR, message, exception);
	}

	public void fatal(String message) {
		log(LogEvent.FATAL, message, null);
	}

	public void fatal(String message, Throwable exception) {
		log(LogEvent.FATAL, message, exception);
	}

	public boolean isLoggingEnabledForDebug() {
		return m_listener.isEnabledFor(LogEvent.DEBUG);
	}

	public boolean isLoggingEnabledForInfo() {
		return m_listener.isEnabledFor(LogEvent.INFO);
	}

	public boolean isLoggingEnabledForWarning() {
		return m_listener.isEnabledFor(LogEvent.WARN);
	}

	public boolean isLoggingEnabledForError() {
		return m_listener.isEnabledFor(LogEvent.ERROR);
	}

	public boolean isLoggingEnabledForFatal() {
		return m_listener.isEnabledFor(LogEvent.FATAL);
	}
}
