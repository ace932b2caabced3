/*
 * Reads the base either in normal order or, for a reverse axis step, in axis order, and applies
 * the predicates one after another. Each predicate narrows the list produced by the one before it.
 * A leading numeric literal predicate reads only as many base items as its position needs. Other
 * predicates are evaluated per item, with a focus that gives the item, its position and the list
 * size. A reversed result is turned around at the end.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Predicates "E[P]": the items of E for which P holds, P evaluated with each item as context; a
 * numeric P selects by position.
 */
public final class FilterExpr extends Expression {

	private Expression m_base;
	private final Expression[] m_predicates;
	/** Whether the base is a reverse axis step (not a parenthesized one), whose predicates count from the context node. */
	private final boolean m_reverse;

	public FilterExpr(Expression base, Expression[] predicates) {
		m_base = base;
		m_predicates = predicates;
		// Decided from the base as constructed, not from its analysed form.
		m_reverse = base instanceof Step && ((Step) base).isReverse();
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_base = m_base.analyze(scope);
		analyze(m_predicates, scope);
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		boolean reverse = m_reverse;
		// For a reverse step the items come in axis order, so positions count from the context
		// node, and the result is reversed at the end.
		Iter base = reverse ? Iter.of(((Step) m_base).inAxisOrder(env)) : m_base.iterate(env);
		List<Object> items;
		int next = 0;
		if (m_predicates[0] instanceof Literal && ((Literal) m_predicates[0]).getValue().isNumeric()) {
			// E[n]: only the first n items of E are read
			int position = position(((Literal) m_predicates[0]).getValue());
			Object item = null;
			// Reads up to position items. For [3] over two items, the third next() returns null
			// and the list is empty. A position of 0 or less reads nothing and also gives empty.
			for (int i = 0; i < position && (item = base.next()) != null; i++)
				;
			items = item == null ? new ArrayList<Object>(0) : new ArrayList<Object>(List.of(item));
			next = 1;
		} else
			items = base.toList();
		// Stops as soon as a predicate leaves no items.
		for (int p = next; p < m_predicates.length && !items.isEmpty(); p++)
			items = filter(items, m_predicates[p], env);
		if (reverse && items.size() > 1) {
			items = new ArrayList<Object>(items);
			java.util.Collections.reverse(items);
		}
		return Iter.of(items);
	}

	private static List<Object> filter(List<Object> items, Expression predicate, Env env) throws TLException {
		int size = items.size();
		if (predicate instanceof Literal && ((Literal) predicate).getValue().isNumeric()) {
			// Direct indexing: over five items, [2] gives the second and [7] gives nothing.
			int position = position(((Literal) predicate).getValue());
			List<Object> result = new ArrayList<Object>(1);
			if (position >= 1 && position <= size)
				result.add(items.get(position - 1));
			return result;
		}
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < size; i++) {
			// The predicate sees the item as context, with its 1-based position and the current
			// list size.
			Env focus = env.focus(items.get(i), i + 1, size);
			Iter value = predicate.iterate(focus);
			Object first = value.next();
			boolean keep;
			// A single numeric value keeps the item only when it equals the item's position. If a
			// second value follows, the whole sequence goes to the effective boolean test.
			if (first instanceof Atomic && ((Atomic) first).isNumeric()) {
				Object second = value.next();
				if (second != null)
					keep = Expression.effectiveBoolean(Iter.of(java.util.Arrays.asList(first, second)));
				else
					keep = position((Atomic) first) == i + 1;
			} else
				keep = first != null && Expression.effectiveBoolean(prepend(first, value));
			if (keep)
				result.add(items.get(i));
		}
		return result;
	}

	private static Iter prepend(final Object first, final Iter rest) {
		return new Iter() {
			private boolean m_first = true;

			public Object next() throws TLException {
				if (m_first) {
					m_first = false;
					return first;
				}
				return rest.next();
			}
		};
	}

	/** The position a number selects, or 0 when it is not a whole number. */
	private static int position(Atomic number) {
		Object v = number.getValue();
		if (v instanceof BigInteger)
			return ((BigInteger) v).bitLength() < 31 ? ((BigInteger) v).intValue() : 0;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).stripTrailingZeros().scale() <= 0 ? ((BigDecimal) v).intValue() : 0;
		double d = ((Number) v).doubleValue();
		// 2.0 gives 2, while 2.5 and NaN give 0 because they differ from rint; a negative whole
		// number passes here but never matches a position.
		return d == Math.rint(d) && d < Integer.MAX_VALUE ? (int) d : 0;
	}

	public String toString() {
		StringBuilder s = new StringBuilder(m_base.toString());
		for (Expression p : m_predicates)
			s.append('[').append(p).append(']');
		return s.toString();
	}
}
