/*
 * Holds one fixed atomic value, which every evaluation returns as it is, whether iterated or taken
 * as a single item; analysis leaves it unchanged.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

/**
 * A literal (string, number) or a constant folded at compile time.
 */
public final class Literal extends Expression {

	private final Atomic m_value;

	public Literal(Atomic value) {
		m_value = value;
	}

	public Atomic getValue() {
		return m_value;
	}

	public Expression analyze(StaticScope scope) {
		return this;
	}

	public Iter iterate(Env env) {
		return Iter.of(m_value);
	}

	public Object evaluateItem(Env env) {
		return m_value;
	}

	public int getCount() {
		return 1;
	}

	public String toString() {
		// A string-like value is shown in double quotes, any other value in its own form.
		return m_value.isStringLike() ? '"' + m_value.stringValue() + '"' : m_value.toString();
	}
}
