package com.drabenix.util.nlog.component;

/**
 * The switchable trace of the computation and running of schedules.
 */
public final class ScheduleComponentLog extends AbstractComponentLog {

	private static final ScheduleComponentLog m_instance = new ScheduleComponentLog();

	private ScheduleComponentLog() {
		super(6, "Schedule", "the computation and running of schedules");
	}

	public static ScheduleComponentLog getInstance() {
		return m_instance;
	}
}
