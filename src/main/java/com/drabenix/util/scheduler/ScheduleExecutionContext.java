/*
 * Keeps one run counter per policy index of a schedule, each starting at zero; every read and
 * write locks the instance, so scheduler threads can share it.
 */
package com.drabenix.util.scheduler;

/**
 * How many times each policy of a schedule has run.
 */
public final class ScheduleExecutionContext {

	private final int[] m_executionTimes;

	public ScheduleExecutionContext(int policyCount) {
		m_executionTimes = new int[policyCount];
	}

	public synchronized int getExecutionTimes(int policyIndex) {
		// An index outside 0 to policyCount - 1 throws ArrayIndexOutOfBoundsException.
		return m_executionTimes[policyIndex];
	}

	public synchronized void setExecutionTimes(int policyIndex, int times) {
		m_executionTimes[policyIndex] = times;
	}

	public synchronized void increaseExecutionTimes(int policyIndex) {
		m_executionTimes[policyIndex]++;
	}
}
