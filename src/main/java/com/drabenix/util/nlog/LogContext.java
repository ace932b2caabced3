package com.drabenix.util.nlog;

/**
 * The settings of one log: its name, whether it is on and its priority (a log4j level name).
 */
public interface LogContext {

	String getLogName();

	boolean isEnabled();

	String getPriority();
}
