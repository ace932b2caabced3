/*
 * Keeps a growing list of MetaNodes in which each node's list index is its handle, with the pseudo
 * root first at index 0. add() returns the existing node for a parent, kind and name, or appends a
 * new one and notifies the parent. Every axis query scans the whole list, tests each node against
 * its relation to the context, includes the matching handles in the caller's SchemaIterator and
 * then resets it. Every method that reads or changes the list is synchronized on the instance.
 */
package com.drabenix.xquery.generic;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.GenericMetaNode;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema definition built as documents are read: one MetaNode per distinct (parent, name, kind),
 * added with add(). Handle 0 is the pseudo root above the documents.
 */
public class GenericSchemaDefinition implements SchemaDefinition {
	/**
	 * A node's index here is the handle it is given when created, and the shown code only appends,
	 * so handles stay stable.
	 */
	private final List<MetaNode> m_nodes = new ArrayList<MetaNode>();

	public GenericSchemaDefinition() {
		// Adding the pseudo root first puts it at index 0, so getMetaNode(0) returns the same
		// object as getRoot().
		m_nodes.add(PSEUDO_ROOT);
	}

	/** The node of that name and kind under the parent, created when new. */
	public synchronized MetaNode add(MetaNode parent, QName name, int nodeType, int dataType) {
		// The key compares the parent by identity, the node type, and the name with null treated
		// as equal to null; dataType is not part of it, so a repeated add with another dataType
		// returns the first node unchanged.
		for (MetaNode node : m_nodes)
			if (node.getParent() == parent && node.getNodeType() == nodeType && equal(node.getName(), name))
				return node;
		// The handle is the list size before appending: with the root and two nodes stored, the
		// size is 3, and the new node gets handle 3 at index 3.
		final GenericMetaNode node = new GenericMetaNode(m_nodes.size(), name, nodeType, dataType, parent);
		m_nodes.add(node);
		// A node added with a null parent is stored without notifying anyone.
		if (parent != null) {
			if (nodeType == NodeKind.ATTRIBUTE)
				parent.attributeNotification(nodeType, node);
			else
				parent.childNotification(nodeType, node);
		}
		return node;
	}

	/**
	 * Null-tolerant equality, so unnamed nodes match other unnamed nodes.
	 */
	private static boolean equal(QName a, QName b) {
		return a == null ? b == null : a.equals(b);
	}

	public MetaNode getRoot() {
		return PSEUDO_ROOT;
	}

	public synchronized MetaNode getMetaNode(int handle) {
		return handle >= 0 && handle < m_nodes.size() ? m_nodes.get(handle) : null;
	}

	public synchronized int getNodeCount() {
		return m_nodes.size();
	}

	/**
	 * Starts at the node's parent, so a node is never its own ancestor, and a parentless node has
	 * no ancestors.
	 */
	private static boolean isAncestor(MetaNode ancestor, MetaNode node) {
		for (MetaNode n = node.getParent(); n != null; n = n.getParent())
			if (n == ancestor)
				return true;
		return false;
	}

	/**
	 * The component argument is ignored; a null name or ANY accepts every node, otherwise
	 * QName.matches decides.
	 */
	private static boolean matches(MetaNode node, QName name, SchemaComponent component) {
		return name == null || name == ANY || name.matches(node.getName());
	}

	/** Selects the nodes standing in the axis relation to the context and matching the name. */
	private synchronized void select(SchemaIterator selector, int axis, QName name, SchemaComponent component, MetaNode context) {
		for (MetaNode node : m_nodes) {
			// The pseudo root is skipped, so no axis ever selects it, not even SELF with the root
			// as context.
			if (node == PSEUDO_ROOT || !matches(node, name, component))
				continue;
			final boolean attribute = node.getNodeType() == NodeKind.ATTRIBUTE;
			final boolean hit;
			switch (axis) {
				case AxisTypes.SELF: hit = node == context; break;
				case AxisTypes.ATTRIBUTE: hit = attribute && node.getParent() == context; break;
				case AxisTypes.CHILD: hit = !attribute && node.getParent() == context; break;
				case AxisTypes.DESCENDANT: hit = !attribute && isAncestor(context, node); break;
				case AxisTypes.DESCENDANT_OR_SELF: hit = node == context || (!attribute && isAncestor(context, node)); break;
				case AxisTypes.PARENT: hit = context.getParent() == node; break;
				case AxisTypes.ANCESTOR: hit = isAncestor(node, context); break;
				case AxisTypes.ANCESTOR_OR_SELF: hit = node == context || isAncestor(node, context); break;
				// Any other axis code selects siblings: non-attribute nodes that share the
				// context's non-null parent, excluding the context itself.
				default: hit = !attribute && node.getParent() != null && node.getParent() == context.getParent() && node != context; break;
			}
			if (hit)
				selector.include(node.getHandle());
		}
		// Resetting after the includes leaves the iterator ready to read from the start.
		selector.reset();
	}

	public void getMetaNodes(SchemaIterator selector, int axis, QName name, SchemaComponent component, MetaNode context) {
		select(selector, axis, name, component, context);
	}

	public synchronized void getBinaryMetaNodes(SchemaIterator selector, int axis, CharSequence encoding, MetaNode context) {
		// Nodes are first gathered on the axis with no name filter into a private iterator, then
		// filtered by kind; the nested synchronized select call reenters the lock this method
		// already holds.
		final SchemaIterator all = new SchemaIterator();
		all.target(this);
		select(all, axis, null, null, context);
		while (all.hasNext()) {
			final MetaNode node = all.next();
			// A null encoding accepts every binary node, otherwise the content type's text must
			// equal it exactly.
			if (node.getNodeType() == NodeKind.BINARY
				&& (encoding == null || (node.getContentType() != null && node.getContentType().toString().equals(encoding.toString()))))
				selector.include(node.getHandle());
		}
		selector.reset();
	}

	public void getChildNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		select(selector, AxisTypes.CHILD, name, component, context);
	}

	public void getDescendantNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
		select(selector, orSelf ? AxisTypes.DESCENDANT_OR_SELF : AxisTypes.DESCENDANT, name, component, context);
	}

	public void getAncestorNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
		select(selector, orSelf ? AxisTypes.ANCESTOR_OR_SELF : AxisTypes.ANCESTOR, name, component, context);
	}

	public void getParentNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		select(selector, AxisTypes.PARENT, name, component, context);
	}

	public void getAttributeNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		select(selector, AxisTypes.ATTRIBUTE, name, component, context);
	}

	public void getSelfNode(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		select(selector, AxisTypes.SELF, name, component, context);
	}
}
