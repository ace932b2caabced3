package com.drabenix.util.nlog;

/**
 * The settings of a {@link LogManager}: the class to instantiate, the log directory and the
 * global on/off switch.
 */
public interface LogManagerContext {

	/** The name of the {@link LogManager} subclass {@link LogManager#createInstance} creates. */
	String getLogManagerClassName();

	String getDefaultLoggingDirectory();

	boolean isLoggingEnabled();

	void close();
}
