/*
 * Concatenates the items of its operands. The iterator opens each operand's iterator only when the
 * one before it is used up. push writes the operands one after another into the sink, and getCount
 * adds up the operands' counts.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Sink;

/**
 * The comma operator: the items of each operand in turn; with no operand, the empty sequence.
 */
public final class SequenceExpr extends Expression {

	private final Expression[] m_items;

	public SequenceExpr(Expression[] items) {
		m_items = items;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		analyze(m_items, scope);
		// A single operand replaces the whole expression, so a parenthesised "(E)" leaves no
		// wrapper behind.
		return m_items.length == 1 ? m_items[0] : this;
	}

	public Iter iterate(final Env env) {
		if (m_items.length == 0)
			return Iter.EMPTY;
		return new Iter() {
			private int m_index;
			// Starting with the empty iterator makes the first next() open the first operand.
			private Iter m_current = Iter.EMPTY;

			public Object next() throws TLException {
				// The loop passes over operands that yield nothing. For "(1, (), 2)", the call
				// after 1 opens the empty operand, finds nothing and returns 2.
				while (true) {
					Object item = m_current.next();
					if (item != null)
						return item;
					if (m_index >= m_items.length)
						return null;
					m_current = m_items[m_index++].iterate(env);
				}
			}
		};
	}

	public void push(Env env, Sink sink) throws TLException {
		for (Expression item : m_items)
			item.push(env, sink);
	}

	public int getCount() {
		int count = 0;
		for (Expression item : m_items) {
			// A negative count from any operand means the count is unknown, so the sum is unknown
			// as well.
			if (item.getCount() < 0)
				return -1;
			count += item.getCount();
		}
		return count;
	}

	public String toString() {
		StringBuilder s = new StringBuilder("(");
		for (int i = 0; i < m_items.length; i++)
			s.append(i == 0 ? "" : ", ").append(m_items[i]);
		return s.append(')').toString();
	}
}
