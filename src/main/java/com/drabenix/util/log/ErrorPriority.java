package com.drabenix.util.log;

/**
 * The severities reported with a parser or writer error: none, error and fatal.
 */
public final class ErrorPriority extends Priority {

	public static final ErrorPriority NOTSET = new ErrorPriority("NOTSET");
	public static final ErrorPriority ERROR = new ErrorPriority("ERROR");
	public static final ErrorPriority FATAL = new ErrorPriority("FATAL");

	private ErrorPriority(String name) {
		super(name);
	}
}
