package com.drabenix.util;

/**
 * A request to cancel running work, shared between the canceller and the cancelled units. A unit
 * acts on it by calling {@link #doCancelRequest()}, which unwinds the work with an
 * {@link AbortException}; whoever catches that reports the cancellation as done with
 * {@link #doNotifyCancelled()}, waking the canceller.
 */
public class CancellationRequest {

	private boolean m_aborted;
	private int m_result = ExecutionStack.CANCEL_PENDING;

	/** Aborts the calling thread's work. */
	public void doCancelRequest() {
		synchronized (this) {
			m_aborted = true;
		}
		throw new AbortException(this);
	}

	/** Reports the cancelled work as unwound. */
	public synchronized void doNotifyCancelled() {
		finish(ExecutionStack.CANCEL_SUCCESS);
	}

	/** Reports that the work ended: cancelled if it was aborted, else completed first. */
	synchronized void workEnded() {
		finish(m_aborted ? ExecutionStack.CANCEL_SUCCESS : ExecutionStack.QUERY_COMPLETED);
	}

	private void finish(int result) {
		if (m_result == ExecutionStack.CANCEL_PENDING) {
			m_result = result;
			notifyAll();
		}
	}

	/**
	 * Waits up to the timeout (milliseconds) for the outcome: an {@link ExecutionStack} code,
	 * CANCEL_PENDING when time ran out and CANCEL_ABORTED when the waiting thread was interrupted.
	 */
	synchronized int await(long timeout) {
		long deadline = System.currentTimeMillis() + Math.max(0, timeout);
		try {
			for (long left = timeout; m_result == ExecutionStack.CANCEL_PENDING && left > 0;
					left = deadline - System.currentTimeMillis()) {
				wait(left);
			}
		} catch (InterruptedException e) {
			return ExecutionStack.CANCEL_ABORTED;
		}
		return m_result;
	}

	/**
	 * Unwinds work that was cancelled; it carries the request so the catcher can notify it.
	 */
	public static class AbortException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final transient CancellationRequest m_request;

		public AbortException(CancellationRequest request) {
			super("The request was cancelled.");
			m_request = request;
		}

		public CancellationRequest getCancellationRequest() {
			return m_request;
		}
	}
}
