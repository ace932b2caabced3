/*
 * Computes and or or on effective boolean values, skipping the right operand when the left already
 * decides; as a sequence, the result is one boolean atomic.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

/**
 * "a and b", "a or b" on the effective boolean values, the right operand evaluated only when needed.
 */
public final class LogicExpr extends Expression {

	private final boolean m_and;
	private Expression m_left, m_right;

	public LogicExpr(boolean and, Expression left, Expression right) {
		m_and = and;
		m_left = left;
		m_right = right;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_left = m_left.analyze(scope);
		m_right = m_right.analyze(scope);
		return this;
	}

	public boolean effectiveBoolean(Env env) throws TLException {
		boolean left = m_left.effectiveBoolean(env);
		// For and, a false left decides; for or, a true left decides. So "false() and E" returns
		// false without evaluating E.
		if (m_and ? !left : left)
			return left;
		return m_right.effectiveBoolean(env);
	}

	public Iter iterate(Env env) throws TLException {
		// The boolean result is wrapped as a single atomic item when the expression is iterated.
		return Iter.of(Atomic.of(effectiveBoolean(env)));
	}

	public int getCount() {
		return 1;
	}

	public String toString() {
		return "(" + m_left + (m_and ? " and " : " or ") + m_right + ")";
	}
}
