/*
 * Checks that cancelling an ExecutionStack passes a CancellationRequest to the units on it, and
 * reports to the canceller how the cancel ended. A worker thread plays a running query. It polls
 * its unit, aborts through the request, pops the unit and notifies the request, and that
 * notification is what lets cancel return success.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.Writer;

import org.junit.Test;

/**
 * Cancelling a request's stack reaches its units, and the canceller learns the outcome.
 */
public class ExecutionStackTest {

	/** A unit that aborts at its next safe point once cancelled. */
	private static final class Unit implements ExecutionUnit {
		/**
		 * The canceller's thread writes this field and the worker's thread polls it, so it is
		 * volatile to make the write visible to the worker.
		 */
		volatile CancellationRequest m_request;

		public void cancel(CancellationRequest request) {
			m_request = request;
		}

		public void describe(Writer writer) {
		}

		public boolean isInteractive() {
			return false;
		}

		public StackTraceElement getStackTraceElement() {
			return new StackTraceElement("unit");
		}
	}

	@Test
	public void cancelReachesUnitsAndReportsSuccess() throws Exception {
		final ExecutionStack stack = new ExecutionStack();
		final Unit unit = new Unit();
		stack.push(unit);
		Thread worker = new Thread() {
			public void run() {
				try {
					while (true) {
						if (unit.m_request != null) {
							// doCancelRequest throws AbortException on the worker's thread, which
							// ends the polling loop.
							unit.m_request.doCancelRequest();
						}
						Thread.sleep(1);
					}
				} catch (CancellationRequest.AbortException e) {
					// The unit is popped before the request is notified, so the stack is already
					// unwound when the waiting cancel returns.
					stack.pop();
					e.getCancellationRequest().doNotifyCancelled();
				} catch (InterruptedException e) {
					// ends the thread
				}
			}
		};
		worker.start();
		// cancel waits up to 5000 ms for the worker's notification.
		assertEquals(ExecutionStack.CANCEL_SUCCESS, stack.cancel(5000));
		// A second cancel on the same stack returns ALREADY_CANCELLED and does not wait again.
		assertEquals(ExecutionStack.ALREADY_CANCELLED, stack.cancel(5000));
		Unit late = new Unit();
		stack.push(late);
		// A unit pushed after cancellation receives the stack's existing request at once.
		assertSame(stack.getCancellationRequest(), late.m_request);
		// A stack with no units returns QUERY_COMPLETED.
		assertEquals(ExecutionStack.QUERY_COMPLETED, new ExecutionStack().cancel(10));
	}
}
