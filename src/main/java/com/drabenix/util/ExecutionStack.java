package com.drabenix.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The units a request is running, innermost last. Cancelling the stack cancels every unit on it
 * and every unit pushed afterwards. A stack is itself a unit, so one request's stack can be pushed
 * onto another's and be cancelled with it.
 */
public class ExecutionStack implements ExecutionUnit {

	/** The cancellation took effect. */
	public static final int CANCEL_SUCCESS = 0;
	/** The cancellation did not take effect in the time given. */
	public static final int CANCEL_PENDING = 1;
	/** The stack had already been cancelled. */
	public static final int ALREADY_CANCELLED = 2;
	/** The work completed before the cancellation took effect. */
	public static final int QUERY_COMPLETED = 3;
	/** The wait for the cancellation was itself interrupted. */
	public static final int CANCEL_ABORTED = 4;

	/** A stack that keeps nothing, for work that has no request. */
	public static final ExecutionStack DUMMY = new ExecutionStack() {
		public void push(ExecutionUnit unit) {
		}

		public ExecutionUnit pop() {
			return null;
		}

		public void pop(ExecutionUnit unit) {
		}
	};

	private final List<ExecutionUnit> m_units = new ArrayList<ExecutionUnit>();
	private CancellationRequest m_request;

	/** Adds a unit; on a cancelled stack it is cancelled at once. */
	public synchronized void push(ExecutionUnit unit) {
		m_units.add(unit);
		if (m_request != null) {
			unit.cancel(m_request);
		}
	}

	/** Removes and returns the innermost unit, or null. */
	public synchronized ExecutionUnit pop() {
		ExecutionUnit unit = m_units.isEmpty() ? null : m_units.remove(m_units.size() - 1);
		ended();
		return unit;
	}

	/** Removes the innermost occurrence of the unit. */
	public synchronized void pop(ExecutionUnit unit) {
		int index = m_units.lastIndexOf(unit);
		if (index >= 0) {
			m_units.remove(index);
		}
		ended();
	}

	private void ended() {
		if (m_units.isEmpty() && m_request != null) {
			m_request.workEnded();
		}
	}

	/**
	 * Cancels the running units and waits up to the timeout (milliseconds) for the outcome:
	 * one of the codes of this class.
	 */
	public int cancel(long waitTimeout) {
		CancellationRequest request;
		synchronized (this) {
			if (m_request != null) {
				return ALREADY_CANCELLED;
			}
			if (m_units.isEmpty()) {
				return QUERY_COMPLETED;
			}
			request = new CancellationRequest();
			cancel(request);
		}
		return request.await(waitTimeout);
	}

	/** Cancels every unit on the stack, and those pushed later, with the request. */
	public synchronized void cancel(CancellationRequest request) {
		if (m_request == null) {
			m_request = request;
			for (ExecutionUnit unit : new ArrayList<ExecutionUnit>(m_units)) {
				unit.cancel(request);
			}
		}
	}

	public synchronized CancellationRequest getCancellationRequest() {
		return m_request;
	}

	/** Describes the units, outermost first, one per line. */
	public synchronized void describe(Writer writer) throws IOException {
		for (ExecutionUnit unit : m_units) {
			unit.describe(writer);
			writer.write('\n');
		}
	}

	/** Whether any unit waits on a user. */
	public synchronized boolean isInteractive() {
		for (ExecutionUnit unit : m_units) {
			if (unit.isInteractive()) {
				return true;
			}
		}
		return false;
	}

	/** The innermost unit's element, or null when the stack is empty. */
	public synchronized StackTraceElement getStackTraceElement() {
		return m_units.isEmpty() ? null : m_units.get(m_units.size() - 1).getStackTraceElement();
	}
}
