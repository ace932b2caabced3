package com.drabenix.xquery.metadata.location;

import com.drabenix.xquery.metadata.NodeLocation;

/**
 * A location given as the character offset of the node in its document's stream.
 */
public class DirectStreamCharacterOffset extends IntNodeLocation {
	public static final int ID = 1;

	public DirectStreamCharacterOffset(int id) {
		super(id);
	}

	public int getStreamOffset() {
		return getValue();
	}

	public NodeLocation copy() {
		final DirectStreamCharacterOffset copy = new DirectStreamCharacterOffset(getId());
		copy.setValue(getValue());
		return copy;
	}
}
