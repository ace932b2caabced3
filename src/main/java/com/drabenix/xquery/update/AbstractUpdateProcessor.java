package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Base UpdateProcessor: keeps the runtime and lock model of initialize; nothing to start, end or
 * lock, no failed updates, and updates may arrive in any order. Subclasses apply the primitives.
 */
public abstract class AbstractUpdateProcessor implements UpdateProcessor {
	protected QueryRuntime m_queryRuntime;
	protected LockModel m_lockModel;

	protected AbstractUpdateProcessor() {}

	public void initialize(QueryRuntime runtime, LockModel lockModel) throws TLException {
		m_queryRuntime = runtime;
		m_lockModel = lockModel;
	}

	public void start() throws TLException {
	}

	public void end() throws TLException {
	}

	public boolean isDocumentOrderRequired() {
		return false;
	}

	public int countFailedUpdates() throws TLException {
		return 0;
	}

	public void lock(String expression, InputSequence target) throws TLException {
	}
}
