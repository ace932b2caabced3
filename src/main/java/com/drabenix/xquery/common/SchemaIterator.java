package com.drabenix.xquery.common;

import com.drabenix.util.BitVector;

import java.util.BitSet;

/**
 * A selection of the MetaNodes of one SchemaDefinition (target), by handle, iterated in handle
 * order.
 */
public class SchemaIterator {
	private SchemaDefinition m_target;
	private final BitSet m_handles = new BitSet();
	/** Handle of the next node, -1 at the end. */
	private int m_next;

	public SchemaIterator() {}

	/** Selects from the given definition and clears the selection. */
	public void target(SchemaDefinition definition) {
		m_target = definition;
		clear();
	}

	public SchemaDefinition getTarget() {
		return m_target;
	}

	public void include(int handle) {
		m_handles.set(handle);
	}

	public void include(SchemaIterator other) {
		m_handles.or(other.m_handles);
	}

	/** Drops the nodes whose bits are set. */
	public void remove(BitVector handles) {
		for (int handle : handles.toArray())
			m_handles.clear(handle);
	}

	/** Keeps only the nodes whose bits are set. */
	public void keepOnly(BitVector handles) {
		final BitSet keep = new BitSet();
		for (int handle : handles.toArray())
			keep.set(handle);
		m_handles.and(keep);
	}

	/** A new iterator over this selection restricted to the node and its descendants. */
	public SchemaIterator restrictViewTo(MetaNode node) {
		final SchemaIterator result = new SchemaIterator();
		result.m_target = m_target;
		for (int h = m_handles.nextSetBit(0); h >= 0; h = m_handles.nextSetBit(h + 1)) {
			for (MetaNode n = m_target.getMetaNode(h); n != null; n = n.getParent()) {
				if (n.getHandle() == node.getHandle()) {
					result.m_handles.set(h);
					break;
				}
			}
		}
		result.reset();
		return result;
	}

	public void clear() {
		m_handles.clear();
		m_next = -1;
	}

	/** Goes back to the first selected node. */
	public void reset() {
		m_next = m_handles.nextSetBit(0);
	}

	public boolean hasNext() {
		return m_next >= 0;
	}

	public MetaNode next() {
		final MetaNode node = m_target.getMetaNode(m_next);
		m_next = m_handles.nextSetBit(m_next + 1);
		return node;
	}

	public int getCount() {
		return m_handles.cardinality();
	}

	public boolean contains(int handle) {
		return m_handles.get(handle);
	}
}
