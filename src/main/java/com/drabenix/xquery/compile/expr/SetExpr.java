/*
 * Evaluates both operands into lists of nodes and rejects any atomic item. It marks the right-hand
 * nodes in an identity map and filters the left-hand list by the operator. For union, the
 * right-hand list is then appended. The result goes through PathExpr.documentOrder, which sorts it
 * and drops duplicates.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.error.TypeException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The node set operators union (|), intersect and except: nodes in document order without
 * duplicates.
 */
public final class SetExpr extends Expression {

	/**
	 * These codes also index the operator names in toString, so they must stay 0 to 2.
	 */
	public static final int UNION = 0, INTERSECT = 1, EXCEPT = 2;

	private final int m_op;
	private Expression m_left, m_right;

	public SetExpr(int op, Expression left, Expression right) {
		m_op = op;
		m_left = left;
		m_right = right;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_left = m_left.analyze(scope);
		m_right = m_right.analyze(scope);
		return this;
	}

	private static List<NodeItem> nodes(Expression e, Env env) throws TLException {
		List<NodeItem> nodes = new ArrayList<NodeItem>();
		Iter items = e.iterate(env);
		for (Object item = items.next(); item != null; item = items.next()) {
			if (!(item instanceof NodeItem))
				throw TypeException.mismatch("an atomic value", "a node as operand of union, intersect or except");
			nodes.add((NodeItem) item);
		}
		return nodes;
	}

	public Iter iterate(Env env) throws TLException {
		List<NodeItem> left = nodes(m_left, env), right = nodes(m_right, env);
		// A node counts as being in the right operand only if it is the very same object.
		Map<NodeItem, Boolean> inRight = new IdentityHashMap<NodeItem, Boolean>();
		for (NodeItem node : right)
			inRight.put(node, Boolean.TRUE);
		List<NodeItem> result = new ArrayList<NodeItem>();
		for (NodeItem node : left)
			if (m_op == UNION || (m_op == INTERSECT) == inRight.containsKey(node))
				result.add(node);
		if (m_op == UNION)
			result.addAll(right);
		return Iter.of(PathExpr.documentOrder(result));
	}

	public String toString() {
		return "(" + m_left + new String[] { " union ", " intersect ", " except " }[m_op] + m_right + ")";
	}
}
