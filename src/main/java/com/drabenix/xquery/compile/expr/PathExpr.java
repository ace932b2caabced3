/*
 * Evaluates "E1/E2" by evaluating the left operand in full, then iterating the right operand once
 * for each left item, with that item as the focus, and collecting every result into one list. When
 * the left gives one node and the right is a Step, the step's own iterator is returned directly.
 * Otherwise a result holding nodes is sorted and deduplicated through documentOrder, a result of
 * atomic values keeps its order, and a mix of both raises XPTY0018. SetExpr also calls
 * documentOrder.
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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The path operator "E1/E2": E2 evaluated with each node of E1 as context; a result of nodes is
 * put in document order without duplicates, a result of atomic values kept in order.
 */
public final class PathExpr extends Expression {

	Expression m_left, m_right;

	public PathExpr(Expression left, Expression right) {
		m_left = left;
		m_right = right;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_left = m_left.analyze(scope);
		m_right = m_right.analyze(scope);
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		List<Object> left = m_left.evaluate(env);
		int size = left.size();
		// A Step already returns its nodes in document order without duplicates, so one context
		// node needs no collecting or sorting.
		if (size == 1 && m_right instanceof Step && left.get(0) instanceof NodeItem)
			return m_right.iterate(env.focus(left.get(0), 1, 1));
		List<Object> result = new ArrayList<Object>();
		boolean nodes = false, atomics = false;
		for (int i = 0; i < size; i++) {
			Object context = left.get(i);
			if (!(context instanceof NodeItem))
				throw TypeException.notNode("the left operand of /");
			// Positions are 1-based, so the item at index i gets position i + 1, and the count of
			// left items is its size.
			Iter items = m_right.iterate(env.focus(context, i + 1, size));
			for (Object item = items.next(); item != null; item = items.next()) {
				if (item instanceof NodeItem)
					nodes = true;
				else
					atomics = true;
				result.add(item);
			}
		}
		if (nodes && atomics)
			throw new TypeException(10018, "XPTY0018", "a path gives both nodes and atomic values");
		// Atomic results keep their order and duplicates, and an empty result or a single node
		// needs no sorting.
		if (!nodes || result.size() <= 1)
			return Iter.of(result);
		return Iter.of(documentOrder(result));
	}

	/** The nodes sorted in document order, duplicates removed. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Object> documentOrder(List<?> nodes) {
		List<NodeItem> sorted = new ArrayList<NodeItem>((List) nodes);
		// The order comes from NodeItem's own compareTo.
		Collections.sort(sorted);
		List<Object> result = new ArrayList<Object>(sorted.size());
		// Duplicates are the same node object, and the identity map keeps only the first copy in
		// the sorted list.
		Map<NodeItem, Boolean> seen = new IdentityHashMap<NodeItem, Boolean>();
		for (NodeItem node : sorted)
			if (seen.put(node, Boolean.TRUE) == null)
				result.add(node);
		return result;
	}

	public String toString() {
		return m_left + "/" + m_right;
	}
}
