package com.drabenix.util.scheduler;

/**
 * A computed schedule: when it begins and ends (milliseconds since the epoch; -1 when there is no
 * such time) and which of the schedule's policies it comes from.
 */
public final class TimeResult {

	private long m_tsBegin;
	private long m_tsEnd;
	private int m_scheduleIndex;

	/** No time: begin and end are -1. */
	public TimeResult() {
		this(-1, -1);
	}

	public TimeResult(long tsBegin, long tsEnd) {
		m_tsBegin = tsBegin;
		m_tsEnd = tsEnd;
	}

	public long getTsBegin() {
		return m_tsBegin;
	}

	public void setTsBegin(long tsBegin) {
		m_tsBegin = tsBegin;
	}

	public long getTsEnd() {
		return m_tsEnd;
	}

	public void setTsEnd(long tsEnd) {
		m_tsEnd = tsEnd;
	}

	public int getScheduleIndex() {
		return m_scheduleIndex;
	}

	public void setScheduleIndex(int scheduleIndex) {
		m_scheduleIndex = scheduleIndex;
	}
}
