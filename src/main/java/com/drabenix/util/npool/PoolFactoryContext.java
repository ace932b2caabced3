package com.drabenix.util.npool;

/**
 * The settings of the {@link PoolFactory} and where it reports.
 */
public interface PoolFactoryContext {

	/** How long, in milliseconds, the monitor thread sleeps between two passes over the pools. */
	long getPoolMonitorSleepTime();

	void logInfo(Object source, String message);

	void logException(Object source, Exception exception);
}
