package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Sink;

import java.util.List;

/**
 * "typeswitch (E) case $v as T return R ... default return D": the branch of the first case whose
 * type the value of E matches, with the value bound to the case's variable.
 */
public final class Typeswitch extends Expression {

	/** A case; the default case has no type. */
	public static final class Case {
		final QName m_var;
		final SequenceType m_type;
		Expression m_return;
		int m_slot = -1;

		public Case(QName var, SequenceType type, Expression result) {
			m_var = var;
			m_type = type;
			m_return = result;
		}
	}

	private Expression m_operand;
	private final List<Case> m_cases;

	public Typeswitch(Expression operand, List<Case> cases) {
		m_operand = operand;
		m_cases = cases;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_operand = m_operand.analyze(scope);
		for (Case c : m_cases) {
			if (c.m_var != null)
				c.m_slot = scope.bind(c.m_var);
			c.m_return = c.m_return.analyze(scope);
			if (c.m_var != null)
				scope.unbind(1);
		}
		return this;
	}

	private Case select(Env env) throws TLException {
		List<Object> value = m_operand.evaluate(env);
		for (Case c : m_cases)
			if (c.m_type == null || c.m_type.matches(value)) {
				if (c.m_slot >= 0)
					env.set(c.m_slot, value);
				return c;
			}
		return null;
	}

	public Iter iterate(Env env) throws TLException {
		return select(env).m_return.iterate(env);
	}

	public void push(Env env, Sink sink) throws TLException {
		select(env).m_return.push(env, sink);
	}

	public String toString() {
		return "typeswitch(" + m_operand + ")";
	}
}
