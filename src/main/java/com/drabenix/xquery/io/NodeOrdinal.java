package com.drabenix.xquery.io;

import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.types.AbstractNodeId;
import com.drabenix.xml.types.NodeId;

import java.io.Reader;
import java.io.Writer;

/**
 * The NodeId of a node of a document read as OutputSequence events: the node id its event carries
 * (the engine's parser numbers the nodes of a document in document order from 1; the document node
 * is 0). With the document's URI it makes the UniqueId that update targets are identified by.
 */
public final class NodeOrdinal extends AbstractNodeId {
	public static final int TYPE_ID = 2;

	private int m_ordinal;

	public NodeOrdinal(int ordinal) {
		m_ordinal = ordinal;
	}

	public int getOrdinal() {
		return m_ordinal;
	}

	public int getTypeId() {
		return TYPE_ID;
	}

	public int compareTo(NodeId other) {
		return Integer.compare(m_ordinal, ((NodeOrdinal)other).m_ordinal);
	}

	public int getSerializedSize() {
		return 6;
	}

	public boolean isBefore(NodeId other) { return compareTo(other) < 0; }
	public boolean isAfter(NodeId other) { return compareTo(other) > 0; }
	public boolean isBeforeOrEqual(NodeId other) { return compareTo(other) <= 0; }
	public boolean isAfterOrEqual(NodeId other) { return compareTo(other) >= 0; }

	/** Empty is -1, before every node. */
	public boolean isEmpty() { return m_ordinal < 0; }
	public boolean isMax() { return m_ordinal == Integer.MAX_VALUE; }
	public boolean isRoot() { return m_ordinal == 0; }

	public NodeId assume(NodeId other) {
		m_ordinal = ((NodeOrdinal)other).m_ordinal;
		return this;
	}

	public NodeId getPrevious() { return new NodeOrdinal(m_ordinal - 1); }
	public NodeId getNext() { return new NodeOrdinal(m_ordinal + 1); }
	public NodeId copy() { return new NodeOrdinal(m_ordinal); }

	public NodeId makeEmpty() {
		m_ordinal = -1;
		return this;
	}

	/** Reads what write wrote after the type: the ordinal. */
	public void read(Reader reader) {
		m_ordinal = NativeReader.readInt(reader);
	}

	public void write(Writer writer) {
		NativeWriter.writeShort(TYPE_ID, writer);
		NativeWriter.writeInt(m_ordinal, writer);
	}

	@Override
	public int hashCode() {
		return m_ordinal;
	}

	@Override
	public String toString() {
		return Integer.toString(m_ordinal);
	}
}
