package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.GlobalVariable;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

import java.util.List;

/**
 * A variable reference "$name": a slot of the current frame (variables bound by FLWOR,
 * quantified and typeswitch expressions and function parameters) or a prolog variable.
 */
public final class VarRef extends Expression {

	private final QName m_name;
	int m_slot = -1;
	GlobalVariable m_global;

	public VarRef(QName name) {
		m_name = name;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		Integer slot = scope.lookupLocal(m_name);
		if (slot != null)
			m_slot = slot;
		else if ((m_global = scope.getModule().getVariable(m_name)) == null)
			throw StaticException.undefinedVariable(m_name.toString());
		return this;
	}

	public List<Object> evaluate(Env env) throws TLException {
		return m_global != null ? m_global.getValue(env.getExecution()) : env.get(m_slot);
	}

	public Iter iterate(Env env) throws TLException {
		return Iter.of(evaluate(env));
	}

	public String toString() {
		return "$" + m_name.getLocalName();
	}
}
