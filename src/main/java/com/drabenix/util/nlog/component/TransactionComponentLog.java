package com.drabenix.util.nlog.component;

/**
 * The switchable trace of transaction begin, commit and rollback.
 */
public final class TransactionComponentLog extends AbstractComponentLog {

	private static final TransactionComponentLog m_instance = new TransactionComponentLog();

	private TransactionComponentLog() {
		super(8, "Transaction", "transaction begin, commit and rollback");
	}

	public static TransactionComponentLog getInstance() {
		return m_instance;
	}
}
