package com.drabenix.util.ntask;

/**
 * The settings of a {@link Processor}'s thread pool and where it reports.
 */
public interface ProcessorContext {

	int getMaximumPoolSize();

	/** The number of threads kept even when idle. */
	int getMinimumPoolSize();

	/** How long, in milliseconds, a thread above the minimum stays idle before it ends. */
	long getMaximumIdleTime();

	boolean isDaemon();

	void logInfo(Object source, String message);

	void logException(Exception exception, String message);
}
