/*
 * Evaluates both ends of "a to b" to single atomic values and turns each into a BigInteger through
 * integer(). It then returns a lazy iterator that counts up one at a time, so a long range is
 * never held in memory. An empty operand at either end gives the empty sequence.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.error.TypeException;

import java.math.BigInteger;

/**
 * A range "a to b": the integers from a to b, empty when b is less than a or either is empty.
 */
public final class RangeExpr extends Expression {

	private Expression m_from, m_to;

	public RangeExpr(Expression from, Expression to) {
		m_from = from;
		m_to = to;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_from = m_from.analyze(scope);
		m_to = m_to.analyze(scope);
		return this;
	}

	static BigInteger integer(Atomic value) throws TLException {
		// An untyped value is cast to xs:integer first. Any other value must already hold a
		// BigInteger, or a type mismatch is raised.
		Atomic v = value.isUntyped() ? Casting.cast(value, DataTypes.INTEGER) : value;
		if (!(v.getValue() instanceof BigInteger))
			throw TypeException.mismatch(v.toString(), "xs:integer");
		return (BigInteger) v.getValue();
	}

	public Iter iterate(Env env) throws TLException {
		Atomic from = m_from.evaluateAtomic(env), to = m_to.evaluateAtomic(env);
		if (from == null || to == null)
			return Iter.EMPTY;
		// The upper bound is converted first, so its error is the one reported when both bounds
		// are bad.
		final BigInteger last = integer(to);
		final BigInteger first = integer(from);
		return new Iter() {
			private BigInteger m_next = first;

			public Object next() {
				// The check runs before each item. "2 to 4" yields 2, 3 and 4 and then null, while
				// "3 to 1" returns null at once.
				if (m_next.compareTo(last) > 0)
					return null;
				Atomic item = Atomic.of(m_next);
				m_next = m_next.add(BigInteger.ONE);
				return item;
			}
		};
	}

	public String toString() {
		return m_from + " to " + m_to;
	}
}
