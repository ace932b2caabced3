package com.drabenix.util.nlog.component;

/**
 * The switchable trace of session creation, use and termination.
 */
public final class SessionComponentLog extends AbstractComponentLog {

	private static final SessionComponentLog m_instance = new SessionComponentLog();

	private SessionComponentLog() {
		super(7, "Session", "session creation, use and termination");
	}

	public static SessionComponentLog getInstance() {
		return m_instance;
	}
}
