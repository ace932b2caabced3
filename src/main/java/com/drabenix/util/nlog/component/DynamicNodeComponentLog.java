package com.drabenix.util.nlog.component;

/**
 * The switchable trace of the nodes added to a collection's data model.
 */
public final class DynamicNodeComponentLog extends AbstractComponentLog {

	private static final DynamicNodeComponentLog m_instance = new DynamicNodeComponentLog();

	private DynamicNodeComponentLog() {
		super(1, "DynamicNode", "the nodes added to a collection's data model");
	}

	public static DynamicNodeComponentLog getInstance() {
		return m_instance;
	}
}
