package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * A sink that builds node trees: the items pushed into it, with every constructed node a new
 * tree (numbered in document order when complete). Loaded documents keep their URI and
 * properties. Adjacent text is merged.
 */
public class TreeBuilder extends Sink {

	private final List<Object> m_items = new ArrayList<Object>();
	private final String m_collectionURI;
	private NodeItem m_current;
	private String m_uri;
	private PropertyAccessor m_properties;

	public TreeBuilder() {
		this(null);
	}

	/** A builder of documents loaded through the collection or document URI. */
	public TreeBuilder(String collectionURI) {
		m_collectionURI = collectionURI;
	}

	/** The items built so far. */
	public List<Object> getItems() {
		return m_items;
	}

	/** The items built so far, forgotten by the builder. */
	public List<Object> takeItems() {
		List<Object> items = new ArrayList<Object>(m_items);
		m_items.clear();
		return items;
	}

	protected void onDocument(String uri, PropertyAccessor properties) {
		m_uri = uri;
		m_properties = properties;
		m_sourceId = 0;
		open(source(new NodeItem(NodeTypes.DOCUMENT, null, null, null)));
	}

	/** Marks a new node with the source node id given for it. */
	private NodeItem source(NodeItem node) {
		node.setSourceId(m_sourceId);
		m_sourceId = -1;
		return node;
	}

	protected void onEndDocument() {
		close();
	}

	protected void onElement(QName name, String prefix) {
		open(source(new NodeItem(NodeTypes.ELEMENT, name, prefix, null)));
	}

	protected void onNamespace(String prefix, String uri) {
		m_current.declareNamespace(prefix, uri);
	}

	protected void onAttribute(QName name, String prefix, String value) {
		m_current.addAttribute(source(new NodeItem(NodeTypes.ATTRIBUTE, name, prefix, value)));
	}

	protected void onText(String value) {
		if (m_current == null) {
			leaf(source(new NodeItem(NodeTypes.TEXT, null, null, value)));
			return;
		}
		List<NodeItem> children = m_current.getChildren();
		NodeItem last = children.isEmpty() ? null : children.get(children.size() - 1);
		if (last != null && last.getKind() == NodeTypes.TEXT && !last.isCData())
			last.setValue(last.getValue() + value);
		else
			m_current.appendChild(source(new NodeItem(NodeTypes.TEXT, null, null, value)));
	}

	/** A CDATA section is a text node of its own, output as a section again. */
	protected void onCData(String value) {
		NodeItem node = source(new NodeItem(NodeTypes.TEXT, null, null, value));
		node.setCData(true);
		leaf(node);
	}

	protected void onComment(String value) {
		leaf(source(new NodeItem(NodeTypes.COMMENT, null, null, value)));
	}

	protected void onPI(String target, String value) {
		leaf(source(new NodeItem(NodeTypes.PROCESSING_INSTRUCTION, new QName(null, target), null, value)));
	}

	protected void onEndElement() {
		close();
	}

	protected void onAtomic(Atomic value) {
		m_items.add(value);
	}

	/** A node added as an item is kept as it is (no copy). */
	protected boolean onNode(NodeItem node) {
		m_items.add(node);
		return true;
	}

	protected void onAttributeItem(QName name, String prefix, String value) {
		done(source(new NodeItem(NodeTypes.ATTRIBUTE, name, prefix, value)));
	}

	private void leaf(NodeItem node) {
		if (m_current != null)
			m_current.appendChild(node);
		else
			done(node);
	}

	private void open(NodeItem node) {
		if (m_current != null)
			m_current.appendChild(node);
		m_current = node;
	}

	private void close() {
		NodeItem node = m_current;
		m_current = node.getParent();
		if (m_current == null)
			done(node);
	}

	private void done(NodeItem root) {
		boolean loaded = root.getKind() == NodeTypes.DOCUMENT && (m_uri != null || m_properties != null);
		root.setTree(new NodeTree(loaded ? m_uri : null, loaded ? m_properties : null, loaded ? m_collectionURI : null));
		m_uri = null;
		m_properties = null;
		m_items.add(root);
	}
}
