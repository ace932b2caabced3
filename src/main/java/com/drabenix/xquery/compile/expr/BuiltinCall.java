/*
 * Represents a call of a built-in library function by its definition and argument expressions.
 * Evaluation hands the unevaluated arguments to the definition's call.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.functions.Library;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

/**
 * A call of one of the engine's own functions.
 */
public final class BuiltinCall extends Expression {

	/**
	 * Package-visible so CollectionRestriction can recognise fn:collection#1 and read its
	 * argument.
	 */
	final Library.Definition m_function;
	final Expression[] m_arguments;

	public BuiltinCall(Library.Definition function, Expression[] arguments) {
		m_function = function;
		m_arguments = arguments;
	}

	/**
	 * Returns the call unchanged, leaving the argument expressions as they were built.
	 */
	public Expression analyze(StaticScope scope) {
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		return m_function.call(env, m_arguments);
	}

	public String toString() {
		return m_function.getName() + "(...)";
	}
}
