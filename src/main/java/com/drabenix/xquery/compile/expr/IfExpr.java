/*
 * Evaluates the condition's effective boolean value once and hands iteration, or pushing, wholly
 * to the chosen branch, so the other branch is never evaluated.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Sink;

/**
 * The conditional "if (c) then a else b".
 */
public final class IfExpr extends Expression {

	/**
	 * Each is replaced by its analysed form, and analyze calls all three, so none may be null.
	 */
	private Expression m_condition, m_then, m_else;

	public IfExpr(Expression condition, Expression then, Expression otherwise) {
		m_condition = condition;
		m_then = then;
		m_else = otherwise;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_condition = m_condition.analyze(scope);
		m_then = m_then.analyze(scope);
		m_else = m_else.analyze(scope);
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		return (m_condition.effectiveBoolean(env) ? m_then : m_else).iterate(env);
	}

	public void push(Env env, Sink sink) throws TLException {
		(m_condition.effectiveBoolean(env) ? m_then : m_else).push(env, sink);
	}

	public String toString() {
		return "if (" + m_condition + ") then " + m_then + " else " + m_else;
	}
}
