package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.error.DynamicException;

/**
 * A function call as parsed: analysis replaces it by the call of the function its name and
 * arity resolve to. Built-in functions' compile-time hooks see it as their {@link ArgumentList}.
 */
public final class FunctionCall extends Expression implements ArgumentList {

	private final QName m_name;
	private final Expression[] m_arguments;
	private MetaReferenceSet m_base;

	public FunctionCall(QName name, Expression[] arguments) {
		m_name = name;
		m_arguments = arguments;
	}

	public QName getName() {
		return m_name;
	}

	public Expression[] getArguments() {
		return m_arguments;
	}

	public int getCount() {
		return m_arguments.length;
	}

	public Sequence argumentAt(int index) {
		return m_arguments[index];
	}

	/** The base the function's decorator gives (the collection its result comes from), or null. */
	public MetaReferenceSet getBase() {
		return m_base;
	}

	public void setBase(MetaReferenceSet base) {
		m_base = base;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		analyze(m_arguments, scope);
		return scope.resolve(this);
	}

	public Iter iterate(Env env) throws TLException {
		throw DynamicException.function(m_name.toString(), new IllegalStateException("not analysed"));
	}

	public String toString() {
		return m_name.getLocalName() + "(" + m_arguments.length + " arguments)";
	}
}
