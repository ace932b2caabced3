package com.drabenix.xquery.io.cursor;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Node ids grouped by document: one entry per document, in the order the documents were first
 * added, holding copies of that document's node ids in the order added.
 */
public class UniqueIdSet {
	/** The node ids of one document. */
	public static final class Entry {
		private final CharArrayReference m_documentURI;
		private final List<NodeId> m_nodeIds = new ArrayList<NodeId>();

		Entry(CharArrayReference documentURI) {
			m_documentURI = documentURI;
		}

		public CharArrayReference getDocumentURI() {
			return m_documentURI;
		}

		public int getSize() {
			return m_nodeIds.size();
		}

		public NodeId[] getNodeIdentifiers() {
			return m_nodeIds.toArray(new NodeId[m_nodeIds.size()]);
		}
	}

	private final Map<String, Entry> m_entries = new LinkedHashMap<String, Entry>();

	public void add(UniqueId uniqueId) {
		final CharArrayReference uri = uniqueId.getDocumentId().copy(true);
		final Entry entry = m_entries.computeIfAbsent(uri.toString(), key -> new Entry(uri));
		if (uniqueId.getUniqueId() != null)
			entry.m_nodeIds.add(uniqueId.getUniqueId().copy());
	}

	/** Whether the id's document is in the set. */
	public boolean exists(UniqueId uniqueId) {
		return uniqueId.getDocumentId() != null && m_entries.containsKey(uniqueId.getDocumentId().toString());
	}

	/** The number of documents. */
	public int size() {
		return m_entries.size();
	}

	/** The entries (Entry), one per document. */
	public Iterator<Entry> iterator() {
		return m_entries.values().iterator();
	}
}
