package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the engine's data model: document, element, attribute, text, comment or processing
 * instruction. Nodes have identity (the Java object) and a document order: trees are ordered by
 * creation ({@link NodeTree#getId()}), nodes within a tree by their preorder number, attributes
 * right after their element. Trees are built by {@link TreeBuilder}, which numbers them when done.
 */
public final class NodeItem implements Comparable<NodeItem> {

	private final int m_kind;
	private QName m_name;
	private String m_prefix;
	private String m_value;
	private NodeItem m_parent;
	private List<NodeItem> m_children;
	private List<NodeItem> m_attributes;
	/** Namespace declarations of an element: prefix ("" for the default), URI, ... */
	private List<String> m_namespaces;
	private NodeTree m_tree;
	private int m_order;
	/** The node id the node's event carried when it was read from a data source, else -1. */
	private int m_sourceId = -1;
	private boolean m_cdata;

	/**
	 * @param kind the node kind (util.xml.NodeTypes: DOCUMENT, ELEMENT, ATTRIBUTE, TEXT, COMMENT,
	 *            PROCESSING_INSTRUCTION)
	 * @param name the name of an element or attribute, the target (no namespace) of a processing
	 *            instruction, else null
	 * @param prefix the prefix the name is written with, or null
	 * @param value the content of an attribute, text, comment or processing instruction
	 */
	public NodeItem(int kind, QName name, String prefix, String value) {
		m_kind = kind;
		m_name = name;
		m_prefix = prefix;
		m_value = value;
		if (kind == NodeTypes.ELEMENT || kind == NodeTypes.DOCUMENT)
			m_children = new ArrayList<NodeItem>(4);
	}

	public int getKind() {
		return m_kind;
	}

	/** The node id of the event the node was read from (its NodeOrdinal in the source), or -1. */
	public int getSourceId() {
		return m_sourceId;
	}

	public void setSourceId(int id) {
		m_sourceId = id;
	}

	public QName getName() {
		return m_name;
	}

	public String getPrefix() {
		return m_prefix;
	}

	/** The lexical name (prefix:local). */
	public String getLexicalName() {
		if (m_name == null)
			return "";
		String local = m_name.getLocalName().toString();
		return m_prefix == null || m_prefix.isEmpty() ? local : m_prefix + ":" + local;
	}

	public void rename(QName name, String prefix) {
		m_name = name;
		m_prefix = prefix;
	}

	/** The own content of an attribute, text, comment or processing instruction. */
	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	/** Whether this text node came as a CDATA section (and is output as one). */
	public boolean isCData() {
		return m_cdata;
	}

	public void setCData(boolean cdata) {
		m_cdata = cdata;
	}

	public NodeItem getParent() {
		return m_parent;
	}

	public List<NodeItem> getChildren() {
		return m_children == null ? Collections.<NodeItem>emptyList() : m_children;
	}

	public List<NodeItem> getAttributes() {
		return m_attributes == null ? Collections.<NodeItem>emptyList() : m_attributes;
	}

	/** The namespaces an element declares, as prefix/URI pairs in one list. */
	public List<String> getNamespaces() {
		return m_namespaces == null ? Collections.<String>emptyList() : m_namespaces;
	}

	public void declareNamespace(String prefix, String uri) {
		if (m_namespaces == null)
			m_namespaces = new ArrayList<String>(2);
		for (int i = 0; i < m_namespaces.size(); i += 2)
			if (m_namespaces.get(i).equals(prefix)) {
				m_namespaces.set(i + 1, uri);
				return;
			}
		m_namespaces.add(prefix);
		m_namespaces.add(uri);
	}

	/** The URI bound to the prefix ("" for the default namespace) in scope at this node, or null. */
	public String lookupNamespace(String prefix) {
		for (NodeItem n = this; n != null; n = n.m_parent)
			for (int i = 0; n.m_namespaces != null && i < n.m_namespaces.size(); i += 2)
				if (n.m_namespaces.get(i).equals(prefix))
					return n.m_namespaces.get(i + 1);
		return null;
	}

	/** Appends a child (the child is detached from a former parent). */
	public void appendChild(NodeItem child) {
		child.detach();
		insertChild(getChildren().size(), child);
	}

	public void insertChild(int index, NodeItem child) {
		child.detach();
		child.m_parent = this;
		child.m_tree = m_tree;
		m_children.add(index, child);
	}

	/** Adds an attribute, replacing one of the same name. */
	public void addAttribute(NodeItem attribute) {
		attribute.detach();
		if (m_attributes == null)
			m_attributes = new ArrayList<NodeItem>(4);
		for (int i = 0; i < m_attributes.size(); i++)
			if (m_attributes.get(i).m_name.equals(attribute.m_name)) {
				m_attributes.get(i).m_parent = null;
				m_attributes.set(i, attribute);
				attribute.m_parent = this;
				attribute.m_tree = m_tree;
				return;
			}
		m_attributes.add(attribute);
		attribute.m_parent = this;
		attribute.m_tree = m_tree;
	}

	/** The attribute of that name, or null. */
	public NodeItem getAttribute(QName name) {
		for (NodeItem attribute : getAttributes())
			if (attribute.m_name.equals(name))
				return attribute;
		return null;
	}

	/** Removes the node from its parent. */
	public void detach() {
		if (m_parent != null) {
			if (m_kind == NodeTypes.ATTRIBUTE)
				m_parent.m_attributes.remove(this);
			else
				m_parent.m_children.remove(this);
			m_parent = null;
		}
	}

	/** The index of the node among its parent's children (or attributes), or -1. */
	public int getIndex() {
		if (m_parent == null)
			return -1;
		List<NodeItem> siblings = m_kind == NodeTypes.ATTRIBUTE ? m_parent.m_attributes : m_parent.m_children;
		for (int i = 0; i < siblings.size(); i++)
			if (siblings.get(i) == this)
				return i;
		return -1;
	}

	public NodeItem getRoot() {
		NodeItem n = this;
		while (n.m_parent != null)
			n = n.m_parent;
		return n;
	}

	public NodeTree getTree() {
		return m_tree;
	}

	/** Sets the tree of this node and its subtree and numbers the nodes in document order. */
	public void setTree(NodeTree tree) {
		number(tree, 0);
	}

	private int number(NodeTree tree, int order) {
		m_tree = tree;
		m_order = order++;
		for (NodeItem attribute : getAttributes()) {
			attribute.m_tree = tree;
			attribute.m_order = order++;
		}
		for (NodeItem child : getChildren())
			order = child.number(tree, order);
		return order;
	}

	/** The string value: the content, or the concatenated text of the descendants. */
	public String getStringValue() {
		if (m_children == null)
			return m_value == null ? "" : m_value;
		if (m_children.size() == 1 && m_children.get(0).m_kind == NodeTypes.TEXT)
			return m_children.get(0).m_value;
		StringBuilder text = new StringBuilder();
		appendText(text);
		return text.toString();
	}

	private void appendText(StringBuilder text) {
		for (NodeItem child : m_children) {
			if (child.m_kind == NodeTypes.TEXT)
				text.append(child.m_value);
			else if (child.m_kind == NodeTypes.ELEMENT)
				child.appendText(text);
		}
	}

	/** Document order. */
	public int compareTo(NodeItem other) {
		if (this == other)
			return 0;
		long a = m_tree == null ? 0 : m_tree.getId(), b = other.m_tree == null ? 0 : other.m_tree.getId();
		if (a != b)
			return a < b ? -1 : 1;
		if (m_order != other.m_order)
			return m_order < other.m_order ? -1 : 1;
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
	}

	public String toString() {
		return NodeTypes.getNameById(m_kind) + (m_name == null ? "" : " " + getLexicalName());
	}
}
