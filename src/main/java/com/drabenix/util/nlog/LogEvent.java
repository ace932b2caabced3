package com.drabenix.util.nlog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry for a {@link LogListener}: a level plus named fields ("message", "exception",
 * "user-name", "session-id", "request-id", "function"). The static events are prototypes:
 * {@link #newFor(LogListener)} gives a fresh event of the same level.
 */
public final class LogEvent {

	public static final LogEvent NOT_SET = new LogEvent(LogEventLevel.NOT_SET, null);
	public static final LogEvent DEBUG = new LogEvent(LogEventLevel.DEBUG, null);
	public static final LogEvent INFO = new LogEvent(LogEventLevel.INFO, null);
	public static final LogEvent WARN = new LogEvent(LogEventLevel.WARN, null);
	public static final LogEvent ERROR = new LogEvent(LogEventLevel.ERROR, null);
	public static final LogEvent FATAL = new LogEvent(LogEventLevel.FATAL, null);

	private final LogEventLevel m_level;
	private final LogListener m_owner;
	private final Map<String, Object> m_fields = new LinkedHashMap<String, Object>();

	private LogEvent(LogEventLevel level, LogListener owner) {
		m_level = level;
		m_owner = owner;
	}

	/** A new, empty event of this event's level, destined for the given listener. */
	public LogEvent newFor(LogListener owner) {
		return new LogEvent(m_level, owner);
	}

	/** A new, empty event of this event's level. */
	public LogEvent newFor() {
		return newFor(null);
	}

	public LogEventLevel getLevel() {
		return m_level;
	}

	public synchronized LogEvent set(String key, Object value) {
		m_fields.put(key, value);
		return this;
	}

	public synchronized Object get(String key) {
		return m_fields.get(key);
	}

	/** The message, followed by the exception when there is one. */
	public synchronized String toString() {
		Object message = m_fields.get("message");
		Object exception = m_fields.get("exception");
		if (exception == null) {
			return String.valueOf(message);
		}
		return (message == null ? "" : message + ": ") + exception;
	}
}
