/*
 * Keeps a location as four bytes in native order in one array. setValue and setLocation write it,
 * getValue decodes it, and subclasses use these two to store and copy their int.
 */
package com.drabenix.xquery.metadata.location;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xquery.metadata.NodeLocation;

/**
 * A location held as one native-order int (4 bytes).
 */
abstract class IntNodeLocation implements NodeLocation {
	private final int m_id;
	private final byte[] m_bytes = new byte[4];

	IntNodeLocation(int id) {
		m_id = id;
	}

	public int getId() {
		return m_id;
	}

	public ByteArrayReference getLocation() {
		return new ByteArraySequence(m_bytes);
	}

	public void setLocation(ByteArrayReference location) {
		// Copies exactly four bytes from the reference's offset, whatever the reference's length;
		// arraycopy throws when the backing array ends before that.
		System.arraycopy(location.getArray(), location.getOffset(), m_bytes, 0, 4);
	}

	/** The int the location holds. */
	int getValue() {
		return NativeReader.readInt(m_bytes, 0);
	}

	void setValue(int value) {
		NativeWriter.writeInt(value, m_bytes, 0);
	}
}
