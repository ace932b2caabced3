package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * Identifies a node across documents: the document id plus the {@link NodeId} within it.
 */
public class UniqueId {

	private CharArrayReference m_documentId;
	private NodeId m_nodeId;

	public UniqueId() {
	}

	/** An id in document {@code documentId} with no node id yet. */
	public UniqueId(CharArrayReference documentId) {
		m_documentId = documentId;
	}

	public CharArrayReference getDocumentId() {
		return m_documentId;
	}

	public void setDocumentId(CharArrayReference documentId) {
		m_documentId = documentId;
	}

	/** The node id within the document. */
	public NodeId getUniqueId() {
		return m_nodeId;
	}

	public void setUniqueId(NodeId nodeId) {
		m_nodeId = nodeId;
	}

	/** Takes document id and (a copy of the) node id of {@code other}. */
	public void copy(UniqueId other) {
		m_documentId = other.m_documentId == null ? null : other.m_documentId.copy(true);
		m_nodeId = other.m_nodeId == null ? null : other.m_nodeId.copy();
	}

	/** Whether {@code other} is in the same document. */
	public boolean isDocumentEqual(UniqueId other) {
		return other != null && (m_documentId == null ? other.m_documentId == null
			: other.m_documentId != null && m_documentId.equals((CharSequence) other.m_documentId));
	}

	/** Clears both parts. */
	public void release() {
		m_documentId = null;
		m_nodeId = null;
	}

	public boolean equals(Object o) {
		return o instanceof UniqueId && isDocumentEqual((UniqueId) o)
			&& (m_nodeId == null ? ((UniqueId) o).m_nodeId == null : m_nodeId.equals(((UniqueId) o).m_nodeId));
	}

	public int hashCode() {
		return m_documentId == null ? 0 : m_documentId.hashCode();
	}

	public String toString() {
		return m_documentId + "#" + m_nodeId;
	}
}
