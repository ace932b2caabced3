/*
 * Runs one axis step from the context item in Env. inAxisOrder checks that the context item is a
 * node, then takes its root or calls collect. collect walks the tree for the axis and keeps the
 * nodes that pass the kind test through add. It yields forward axes in document order and reverse
 * axes nearest first. iterate reverses the reverse axes so the step returns document order, and
 * inAxisOrder is package-visible for code here that needs the axis order itself.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.types.KindType;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.error.TypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An axis step from the context node: the nodes on the axis that pass the node test, in document
 * order ({@link #inAxisOrder} gives reverse axes nearest first, as their predicates count). The
 * root step "/" gives the root of the context node.
 */
public final class Step extends Expression {

	/**
	 * Codes 8 to 12 are the reverse axes, which isReverse tests as a range. The codes also index
	 * NAMES, so their order matters.
	 */
	public static final int CHILD = 0, DESCENDANT = 1, ATTRIBUTE = 2, SELF = 3, DESCENDANT_OR_SELF = 4,
		FOLLOWING_SIBLING = 5, FOLLOWING = 6, NAMESPACE = 7, PARENT = 8, ANCESTOR = 9, PRECEDING_SIBLING = 10,
		PRECEDING = 11, ANCESTOR_OR_SELF = 12, ROOT = 13;
	private static final String[] NAMES = { "child", "descendant", "attribute", "self", "descendant-or-self",
		"following-sibling", "following", "namespace", "parent", "ancestor", "preceding-sibling", "preceding",
		"ancestor-or-self", "root" };

	private final int m_axis;
	final KindType m_test;

	public Step(int axis, KindType test) {
		m_axis = axis;
		m_test = test;
	}

	public int getAxis() {
		return m_axis;
	}

	public Expression analyze(StaticScope scope) {
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		List<NodeItem> result = inAxisOrder(env);
		if (isReverse())
			Collections.reverse(result);
		return Iter.of(result);
	}

	/** The nodes of the step in the order of its axis (reverse axes nearest first). */
	List<NodeItem> inAxisOrder(Env env) throws TLException {
		Object item = env.contextItem(m_axis == ROOT ? "/" : "a path step");
		if (!(item instanceof NodeItem))
			throw new TypeException(10020, "XPTY0020", "the context item of a path step is not a node");
		NodeItem node = (NodeItem) item;
		List<NodeItem> result = new ArrayList<NodeItem>();
		if (m_axis == ROOT)
			result.add(node.getRoot());
		else
			collect(node, result);
		return result;
	}

	private boolean test(NodeItem node) {
		return m_test.matches(node);
	}

	private void add(NodeItem node, List<NodeItem> result) {
		if (test(node))
			result.add(node);
	}

	private void collect(NodeItem node, List<NodeItem> result) {
		// parent is null for a node without a parent, so the PARENT, ANCESTOR and sibling cases
		// check it first.
		NodeItem parent = node.getParent();
		switch (m_axis) {
		case CHILD:
			for (NodeItem child : node.getChildren())
				add(child, result);
			break;
		case DESCENDANT_OR_SELF:
			add(node, result);
			descendants(node, result);
			break;
		case DESCENDANT:
			descendants(node, result);
			break;
		case ATTRIBUTE:
			for (NodeItem attribute : node.getAttributes())
				add(attribute, result);
			break;
		case SELF:
			add(node, result);
			break;
		case PARENT:
			if (parent != null)
				add(parent, result);
			break;
		case ANCESTOR_OR_SELF:
			// ANCESTOR_OR_SELF adds the node and then runs the ANCESTOR loop, giving the node, its
			// parent, its grandparent and so on, nearest first.
			add(node, result);
			// fall through
		case ANCESTOR:
			for (NodeItem n = parent; n != null; n = n.getParent())
				add(n, result);
			break;
		case FOLLOWING_SIBLING:
		case PRECEDING_SIBLING:
			// Attributes have no siblings, so both sibling axes are empty for an attribute even
			// when it has a parent.
			if (parent == null || node.getKind() == NodeTypes.ATTRIBUTE)
				break;
			List<NodeItem> siblings = parent.getChildren();
			// index is the node's position among its parent's children. For index 2 of five
			// children, the following siblings are 3 and 4, and the preceding siblings are 1 and
			// then 0, nearest first.
			int index = node.getIndex();
			if (m_axis == FOLLOWING_SIBLING)
				for (int i = index + 1; i < siblings.size(); i++)
					add(siblings.get(i), result);
			else
				for (int i = index - 1; i >= 0; i--)
					add(siblings.get(i), result);
			break;
		case FOLLOWING:
			NodeItem from = node;
			// The descendants of an attribute's element come after the attribute, so they start
			// the result, and the climb then continues from the element.
			if (node.getKind() == NodeTypes.ATTRIBUTE) {
				if (parent == null)
					break;
				descendants(parent, result);
				from = parent;
			}
			// At each level on the way to the root, the later siblings of n are added, each
			// followed by its subtree, in document order. Ancestors themselves are never added.
			for (NodeItem n = from; n.getParent() != null; n = n.getParent()) {
				List<NodeItem> children = n.getParent().getChildren();
				for (int i = n.getIndex() + 1; i < children.size(); i++) {
					add(children.get(i), result);
					descendants(children.get(i), result);
				}
			}
			break;
		case PRECEDING:
			// An attribute starts from its element, so the element, being an ancestor, is left
			// out. With no parent, start is null and the loop does not run.
			NodeItem start = node.getKind() == NodeTypes.ATTRIBUTE ? parent : node;
			for (NodeItem n = start; n != null && n.getParent() != null; n = n.getParent()) {
				List<NodeItem> children = n.getParent().getChildren();
				for (int i = n.getIndex() - 1; i >= 0; i--) {
					// Each earlier sibling's subtree is gathered in document order and then
					// appended backwards, so the result runs nearest first. Nearer siblings and
					// lower levels come before farther ones.
					List<NodeItem> subtree = new ArrayList<NodeItem>();
					add(children.get(i), subtree);
					descendants(children.get(i), subtree);
					for (int j = subtree.size() - 1; j >= 0; j--)
						result.add(subtree.get(j));
				}
			}
			break;
		default:
			break;
		}
	}

	private void descendants(NodeItem node, List<NodeItem> result) {
		// Depth-first preorder yields document order, and the recursion goes as deep as the tree.
		for (NodeItem child : node.getChildren()) {
			add(child, result);
			descendants(child, result);
		}
	}

	/** Whether the axis is a reverse axis (positions count back from the context node). */
	public boolean isReverse() {
		// The range covers PARENT (8) to ANCESTOR_OR_SELF (12), so ROOT (13) is a forward step.
		return m_axis >= PARENT && m_axis <= ANCESTOR_OR_SELF;
	}

	public String toString() {
		return m_axis == ROOT ? "/" : NAMES[m_axis] + "::" + m_test;
	}
}
