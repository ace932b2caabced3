/*
 * Evaluates to the one item the environment holds as context, looked up under the name ".";
 * analysis returns the expression unchanged.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

/**
 * The context item expression ".".
 */
public final class ContextItem extends Expression {

	public Expression analyze(StaticScope scope) {
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		return Iter.of(env.contextItem("."));
	}

	public int getCount() {
		return 1;
	}

	public String toString() {
		return ".";
	}
}
