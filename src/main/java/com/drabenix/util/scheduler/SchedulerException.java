package com.drabenix.util.scheduler;

import com.drabenix.error.TLException;

/**
 * Raised when a schedule is invalid or cannot be computed or registered. Its message is the text
 * given; without one, a wrapped server error reports its own code and message.
 */
public class SchedulerException extends TLException {

	private static final long serialVersionUID = 1L;

	/** The code of a scheduler error described by its text. */
	public static final String CODE = "scheduler-general-00001";

	public SchedulerException(String message) {
		super(CODE, message);
	}

	public SchedulerException(String message, Throwable cause) {
		super(message == null ? null : CODE, message, cause);
	}
}
