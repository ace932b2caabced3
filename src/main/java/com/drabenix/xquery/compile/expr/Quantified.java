/*
 * Decides "some" or "every" by stepping through the binding tuples that FLWOR.Tuples produces over
 * the clauses and testing the condition after each one. It stops at the first tuple that settles
 * the answer and returns a single boolean.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

import java.util.List;

/**
 * "some/every $x in E satisfies P": whether P holds for some (every) binding.
 */
public final class Quantified extends Expression {

	private final boolean m_every;
	private final List<FLWOR.Clause> m_bindings;
	private Expression m_condition;

	public Quantified(boolean every, List<FLWOR.Clause> bindings, Expression condition) {
		m_every = every;
		m_bindings = bindings;
		m_condition = condition;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		// Each clause returns how many variables it bound, and the total is unbound after the
		// condition is analysed, so the variables stay visible in the condition and nowhere else.
		int bound = 0;
		for (FLWOR.Clause clause : m_bindings)
			bound += clause.analyze(scope);
		m_condition = m_condition.analyze(scope);
		scope.unbind(bound);
		return this;
	}

	public boolean effectiveBoolean(Env env) throws TLException {
		FLWOR.Tuples tuples = new FLWOR.Tuples(m_bindings, env);
		while (tuples.next())
			if (m_condition.effectiveBoolean(env) != m_every)
				return !m_every;
		return m_every;
	}

	public Iter iterate(Env env) throws TLException {
		return Iter.of(Atomic.of(effectiveBoolean(env)));
	}

	public int getCount() {
		// The result is always exactly one boolean.
		return 1;
	}

	public String toString() {
		return (m_every ? "every" : "some") + " ... satisfies " + m_condition;
	}
}
