package com.drabenix.xml.types;

/**
 * Base of node id implementations: equality and hashing follow {@link #compareTo(Object)} order.
 */
public abstract class AbstractNodeId implements NodeId {

	public boolean equals(Object other) {
		return other instanceof NodeId && ((NodeId) other).getTypeId() == getTypeId() && compareTo((NodeId) other) == 0;
	}

	public int hashCode() {
		return getTypeId();
	}
}
