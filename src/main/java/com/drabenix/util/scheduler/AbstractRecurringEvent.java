package com.drabenix.util.scheduler;

/**
 * A task the {@link Scheduler} runs every period, counted from the end of the previous run.
 */
public abstract class AbstractRecurringEvent {

	private final String m_name;
	private final long m_period;

	/**
	 * @param name the event's name
	 * @param period the time between two runs, in milliseconds
	 */
	protected AbstractRecurringEvent(String name, long period) {
		m_name = name;
		m_period = period;
	}

	public final String getName() {
		return m_name;
	}

	public final long getPeriod() {
		return m_period;
	}

	/** One run of the event. */
	protected abstract void doExecute();

	/** Runs the event once; called by the scheduler. */
	final void execute() {
		doExecute();
	}

	public String toString() {
		return m_name;
	}
}
