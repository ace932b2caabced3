package com.drabenix.util.nlog;

/**
 * The severity of a {@link LogEvent}. Codes run from 1 (debug) to 5 (fatal); 0 means the level is
 * not set and the listener decides (when it cannot, the event counts as debug). Descriptions are
 * log4j level names.
 */
public final class LogEventLevel {

	public static final LogEventLevel NOT_SET = new LogEventLevel(0, "DEBUG");
	public static final LogEventLevel DEBUG = new LogEventLevel(1, "DEBUG");
	public static final LogEventLevel INFO = new LogEventLevel(2, "INFO");
	public static final LogEventLevel WARN = new LogEventLevel(3, "WARN");
	public static final LogEventLevel ERROR = new LogEventLevel(4, "ERROR");
	public static final LogEventLevel FATAL = new LogEventLevel(5, "FATAL");

	private final int m_code;
	private final String m_description;

	private LogEventLevel(int code, String description) {
		m_code = code;
		m_description = description;
	}

	public int getCode() {
		return m_code;
	}

	/** The log4j level name of this level. */
	public String getDescription() {
		return m_description;
	}

	public String toString() {
		return m_description;
	}
}
