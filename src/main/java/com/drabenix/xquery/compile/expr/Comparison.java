/*
 * Evaluates three kinds of comparison to a boolean, or to the empty sequence where a value or node
 * comparison has an empty operand. evaluateBoolean branches on the kind. Value and general
 * comparisons both end in test, which maps an Operations.compare result onto the operator. general
 * is public so that single pairs can be compared the same way elsewhere.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.Operations;
import com.drabenix.xquery.error.TypeException;

import java.util.List;

/**
 * Comparisons: general (=, !=, &lt;, ... existentially over the atomized operands, untyped values
 * cast to the other operand's type), value (eq, ne, lt, ... on single values) and node (is, &lt;&lt;,
 * &gt;&gt;).
 */
public final class Comparison extends Expression {

	/**
	 * Kinds and operators are separate codes. The operator also indexes NAMES, and IS to FOLLOWS
	 * apply only to the NODE kind.
	 */
	public static final int GENERAL = 0, VALUE = 1, NODE = 2;
	public static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5, IS = 6, PRECEDES = 7, FOLLOWS = 8;
	private static final String[] NAMES = { "=", "!=", "<", "<=", ">", ">=", "is", "<<", ">>" };

	/**
	 * Package-visible so CollectionRestriction can read the kind, operator and operands.
	 */
	final int m_kind, m_op;
	Expression m_left, m_right;

	public Comparison(int kind, int op, Expression left, Expression right) {
		m_kind = kind;
		m_op = op;
		m_left = left;
		m_right = right;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_left = m_left.analyze(scope);
		m_right = m_right.analyze(scope);
		return this;
	}

	/** Whether the comparison result c (as from Operations.compare) satisfies the operator. */
	public static boolean test(int op, int c) {
		// Integer.MIN_VALUE is the one result treated as unordered, and only != is then true.
		if (c == Integer.MIN_VALUE)
			return op == NE;
		switch (op) {
		case EQ: return c == 0;
		case NE: return c != 0;
		case LT: return c < 0;
		case LE: return c <= 0;
		case GT: return c > 0;
		// The default branch covers GE.
		default: return c >= 0;
		}
	}

	public boolean effectiveBoolean(Env env) throws TLException {
		Boolean result = evaluateBoolean(env);
		return result != null && result;
	}

	/** The result, or null for the empty sequence (value and node comparisons of an empty operand). */
	private Boolean evaluateBoolean(Env env) throws TLException {
		if (m_kind == NODE) {
			Object a = m_left.evaluateItem(env), b = m_right.evaluateItem(env);
			if (a == null || b == null)
				return null;
			if (!(a instanceof NodeItem) || !(b instanceof NodeItem))
				throw TypeException.mismatch("an atomic value", "a node for " + NAMES[m_op]);
			int c = ((NodeItem) a).compareTo((NodeItem) b);
			// is tests identity of the two items, not equality of their content. << and >> use the
			// order given by compareTo.
			return m_op == IS ? a == b : m_op == PRECEDES ? c < 0 : c > 0;
		}
		if (m_kind == VALUE) {
			Atomic a = m_left.evaluateAtomic(env), b = m_right.evaluateAtomic(env);
			if (a == null || b == null)
				return null;
			// In a value comparison, untyped operands are compared as strings.
			if (a.isUntyped())
				a = Atomic.of(a.stringValue());
			if (b.isUntyped())
				b = Atomic.of(b.stringValue());
			// The flag passed to compare is true only for the ordering operators LT to GE.
			return test(m_op, Operations.compare(a, b, m_op > NE));
		}
		// The right side is fully atomized into a list so it can be scanned again for every left
		// item. If it is empty, the result is false without evaluating the left side at all.
		List<Object> right = Atomizer.atomize(m_right.iterate(env)).toList();
		if (right.isEmpty())
			return Boolean.FALSE;
		Iter left = Atomizer.atomize(m_left.iterate(env));
		// Left items are drawn lazily, and the loop stops at the first matching pair.
		for (Object a = left.next(); a != null; a = left.next())
			for (Object b : right)
				if (general(m_op, (Atomic) a, (Atomic) b))
					return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/** One pair of a general comparison. */
	public static boolean general(int op, Atomic a, Atomic b) throws TLException {
		// An untyped operand takes the other's type: double if that is numeric, string if
		// string-like, else its exact type. For example, untyped "10" against the integer 9
		// becomes 10.0, so > holds. Two untyped operands compare as strings.
		if (a.isUntyped() && b.isUntyped()) {
			a = Atomic.of(a.stringValue());
			b = Atomic.of(b.stringValue());
		} else if (a.isUntyped())
			a = Casting.cast(a, b.isNumeric() ? DataTypes.DOUBLE : b.isStringLike() ? DataTypes.STRING : b.getType());
		else if (b.isUntyped())
			b = Casting.cast(b, a.isNumeric() ? DataTypes.DOUBLE : a.isStringLike() ? DataTypes.STRING : a.getType());
		return test(op, Operations.compare(a, b, op > NE));
	}

	public Iter iterate(Env env) throws TLException {
		Boolean result = evaluateBoolean(env);
		return result == null ? Iter.EMPTY : Iter.of(Atomic.of(result));
	}

	public String toString() {
		return m_left + " " + NAMES[m_op] + " " + m_right;
	}
}
