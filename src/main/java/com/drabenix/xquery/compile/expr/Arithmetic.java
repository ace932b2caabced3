/*
 * Evaluates XQuery arithmetic on at most one atomic value per operand. evaluateAtomic gives null
 * for an empty operand, which ends evaluation with the empty sequence. The binary operators are
 * handed to Operations.arithmetic. Analysis folds negation of a numeric literal into a new
 * literal.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Operations;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.util.xml.DataTypes;

/**
 * Arithmetic (+, -, *, div, idiv, mod) on the atomized single values of the operands, and unary
 * minus and plus; an empty operand gives the empty sequence.
 */
public final class Arithmetic extends Expression {

	/**
	 * The binary codes come from Operations and index the symbol array in toString, so they must
	 * stay below NEGATE. The unary codes 6 and 7 belong to this class.
	 */
	public static final int PLUS = Operations.PLUS, MINUS = Operations.MINUS, TIMES = Operations.TIMES,
		DIV = Operations.DIV, IDIV = Operations.IDIV, MOD = Operations.MOD, NEGATE = 6, PLUS_UNARY = 7;

	private final int m_op;
	/**
	 * m_right is null for the unary operators.
	 */
	private Expression m_left, m_right;

	public Arithmetic(int op, Expression left, Expression right) {
		m_op = op;
		m_left = left;
		m_right = right;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_left = m_left.analyze(scope);
		if (m_right != null)
			m_right = m_right.analyze(scope);
		if (m_op == NEGATE && m_left instanceof Literal && ((Literal) m_left).getValue().isNumeric())
			return new Literal(Operations.negate(((Literal) m_left).getValue()));
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		Atomic a = m_left.evaluateAtomic(env);
		if (a == null)
			return Iter.EMPTY;
		// Negation delegates to Operations.negate. Unary plus casts an untyped value to double,
		// rejects anything non-numeric, and otherwise returns the value unchanged.
		if (m_op >= NEGATE) {
			if (m_op == NEGATE)
				return Iter.of(Operations.negate(a));
			Atomic v = a.isUntyped() ? Casting.cast(a, DataTypes.DOUBLE) : a;
			if (!v.isNumeric())
				throw TypeException.operands("+", v.toString(), "()");
			return Iter.of(v);
		}
		// The right operand is evaluated only once the left is non-empty, so an empty left skips
		// it entirely.
		Atomic b = m_right.evaluateAtomic(env);
		if (b == null)
			return Iter.EMPTY;
		return Iter.of(Operations.arithmetic(m_op, a, b));
	}

	public int getCount() {
		return -1;
	}

	public String toString() {
		return m_op >= NEGATE ? (m_op == NEGATE ? "-" : "+") + m_left
			: "(" + m_left + " " + new String[] { "+", "-", "*", "div", "idiv", "mod" }[m_op] + " " + m_right + ")";
	}
}
