/*
 * A shared, stateless log that is always off: it accepts and discards events, reports no level
 * enabled, and serves as its own context.
 */
package com.drabenix.util.nlog;

import java.io.InputStream;

/**
 * A log that is always off and drops every event.
 */
public final class NullLogListener implements LogListener, LogContext {

	private static final NullLogListener m_instance = new NullLogListener();

	private NullLogListener() {
	}

	public static LogListener getInstance() {
		return m_instance;
	}

	public String getLogName() {
		return "NullLog";
	}

	public void log(LogEvent event) {
	}

	public boolean isEnabledFor(LogEvent event) {
		return false;
	}

	public boolean isEnabled() {
		return false;
	}

	public String getPriority() {
		// Reads DEBUG, NOT_SET's description, although no level is enabled.
		return LogEventLevel.NOT_SET.getDescription();
	}

	public LogContext getContext() {
		return this;
	}

	public InputStream getInputStream() {
		return null;
	}
}
