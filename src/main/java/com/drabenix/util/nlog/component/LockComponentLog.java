package com.drabenix.util.nlog.component;

/**
 * The switchable trace of database lock requests and releases.
 */
public final class LockComponentLog extends AbstractComponentLog {

	private static final LockComponentLog m_instance = new LockComponentLog();

	private LockComponentLog() {
		super(2, "Lock", "database lock requests and releases");
	}

	public static LockComponentLog getInstance() {
		return m_instance;
	}
}
