package com.drabenix.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Work running on behalf of a request (a query, a backup, a pause) that can be cancelled while it
 * sits on the request's {@link ExecutionStack}.
 */
public interface ExecutionUnit {

	/**
	 * Asks the unit to stop. It is to call {@link CancellationRequest#doCancelRequest()} at its
	 * next safe point.
	 */
	void cancel(CancellationRequest request);

	/** Writes a description of the unit for diagnostics. */
	void describe(Writer writer) throws IOException;

	/** Whether the unit waits on a user rather than working. */
	boolean isInteractive();

	StackTraceElement getStackTraceElement();

	/** The cancellation asked of the unit, or null. */
	default CancellationRequest getCancellationRequest() {
		return null;
	}
}
