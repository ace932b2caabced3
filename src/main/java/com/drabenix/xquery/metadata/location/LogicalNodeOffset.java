package com.drabenix.xquery.metadata.location;

import com.drabenix.xquery.metadata.NodeLocation;

/**
 * A location given as the ordinal of the node in its document.
 */
public class LogicalNodeOffset extends IntNodeLocation {
	public static final int ID = 2;

	public LogicalNodeOffset(int id) {
		super(id);
	}

	public int getNodeOffset() {
		return getValue();
	}

	public NodeLocation copy() {
		final LogicalNodeOffset copy = new LogicalNodeOffset(getId());
		copy.setValue(getValue());
		return copy;
	}
}
