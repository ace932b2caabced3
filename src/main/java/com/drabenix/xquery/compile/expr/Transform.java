package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.NodeTree;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.dynamic.Updates;

import java.util.ArrayList;
import java.util.List;

/**
 * "copy $c := E modify U return R": U's updates apply at once to copies of E's nodes, which R then
 * sees; the originals and their documents are untouched.
 */
public final class Transform extends Expression {

	private final List<FLWOR.Clause> m_copies;
	private Expression m_modify, m_return;

	public Transform(List<FLWOR.Clause> copies, Expression modify, Expression result) {
		m_copies = copies;
		m_modify = modify;
		m_return = result;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		for (FLWOR.Clause clause : m_copies)
			clause.analyze(scope);
		m_modify = m_modify.analyze(scope);
		m_return = m_return.analyze(scope);
		scope.unbind(m_copies.size());
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		for (FLWOR.Clause clause : m_copies) {
			TreeBuilder builder = new TreeBuilder();
			for (Object item : clause.m_expression.evaluate(env))
				builder.item(item instanceof NodeItem ? copyOf((NodeItem) item, builder) : item);
			List<Object> copies = new ArrayList<Object>(builder.getItems());
			env.set(clause.m_slot, copies);
		}
		Updates updates = new Updates(env.getExecution());
		Updates former = env.getExecution().setUpdates(updates);
		try {
			m_modify.evaluate(env);
		} finally {
			env.getExecution().setUpdates(former);
		}
		updates.apply();
		return m_return.iterate(env);
	}

	/** A deep copy of the node in a tree of its own, unrelated to any stored document. */
	private static NodeItem copyOf(NodeItem node, TreeBuilder builder) throws TLException {
		TreeBuilder copier = new TreeBuilder();
		copier.copy(node, false);
		NodeItem copy = (NodeItem) copier.getItems().get(0);
		copy.setTree(new NodeTree(null, null, null));
		return copy;
	}

	public String toString() {
		return "copy ... modify " + m_modify + " return " + m_return;
	}
}
