/*
 * Holds the one trace of node-level document updates, id 5 and name PartialUpdate, by which
 * ComponentLogFactory switches it on or off.
 */
package com.drabenix.util.nlog.component;

/**
 * The switchable trace of node-level document updates.
 */
public final class PartialUpdateComponentLog extends AbstractComponentLog {

	private static final PartialUpdateComponentLog m_instance = new PartialUpdateComponentLog();

	private PartialUpdateComponentLog() {
		super(5, "PartialUpdate", "node-level document updates");
	}

	public static PartialUpdateComponentLog getInstance() {
		return m_instance;
	}
}
