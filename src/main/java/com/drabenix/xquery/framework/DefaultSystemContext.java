package com.drabenix.xquery.framework;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;

/**
 * The runtime of work done outside any query (start-up, replication, index builds): a runtime of
 * the process's engine (setXQueryEngine, done when the engine is initialized) with its own name
 * table and virtual queriable.
 */
public class DefaultSystemContext extends AbstractQueryRuntime {
	private static volatile XQueryEngine m_engine;
	private static final DefaultSystemContext m_instance = new DefaultSystemContext();

	public static DefaultSystemContext getInstance() {
		return m_instance;
	}

	/** Sets the engine every system runtime works with. */
	public static void setXQueryEngine(XQueryEngine engine) {
		m_engine = engine;
	}

	public XQueryEngine getXQueryEngine() {
		if (m_engine == null)
			throw new IllegalStateException("no XQuery engine is initialized");
		return m_engine;
	}
}
