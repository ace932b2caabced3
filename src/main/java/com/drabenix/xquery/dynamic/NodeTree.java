package com.drabenix.xquery.dynamic;

import com.drabenix.xml.io.PropertyAccessor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the nodes of one tree share: the tree's place in the order of trees (document order
 * between trees is the order in which they were made), the URI and properties of a loaded
 * document, and whether updates changed it.
 */
public final class NodeTree {

	private static final AtomicLong m_trees = new AtomicLong();

	private final long m_id = m_trees.incrementAndGet();
	private final String m_documentURI;
	private final PropertyAccessor m_properties;
	private final String m_collectionURI;
	private boolean m_changed;

	/**
	 * @param documentURI the URI of a loaded document, or null for a constructed tree
	 * @param properties the document's properties (tig:get-property), or null
	 * @param collectionURI the URI the document was loaded through (for updates), or null
	 */
	public NodeTree(String documentURI, PropertyAccessor properties, String collectionURI) {
		m_documentURI = documentURI;
		m_properties = properties;
		m_collectionURI = collectionURI;
	}

	public long getId() {
		return m_id;
	}

	public String getDocumentURI() {
		return m_documentURI;
	}

	public PropertyAccessor getProperties() {
		return m_properties;
	}

	public String getCollectionURI() {
		return m_collectionURI;
	}

	public void setChanged(boolean changed) {
		m_changed = changed;
	}
}
