package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceWrapper;
import com.drabenix.xquery.io.InputUtility;

import java.util.List;

/**
 * A call of an extension function (module, custom, Java or administrative function) through its
 * descriptor: arguments go as null (empty), one TypedValue or an InputSequence; the result is
 * what the function writes to its output and what it returns (a decorating sequence is read
 * through its storeAll).
 */
public final class ExternalCall extends Expression {

	private final FunctionDescriptor m_function;
	private final Expression[] m_arguments;

	public ExternalCall(FunctionDescriptor function, Expression[] arguments) {
		m_function = function;
		m_arguments = arguments;
	}

	public Expression analyze(StaticScope scope) {
		return this;
	}

	public Iter iterate(Env env) throws TLException {
		Object[] arguments = new Object[m_arguments.length];
		for (int i = 0; i < arguments.length; i++)
			arguments[i] = Values.toArgument(m_arguments[i].evaluate(env));
		TreeBuilder builder = new TreeBuilder();
		EventReader output = new EventReader(builder);
		Object result = m_function.invoke(env.getExecution(), arguments, output);
		// a decorating sequence changes what it stores through storeAll (ids into names, ...)
		boolean stored = result instanceof InputSequenceWrapper;
		if (stored)
			InputUtility.read((InputSequence) result, output, false);
		output.setComplete();
		List<Object> items = builder.getItems();
		if (result instanceof TypedValue) {
			Atomic value = Values.toAtomic((TypedValue) result);
			if (value != null)
				items.add(value);
		} else if (result instanceof InputSequence && !stored)
			items.addAll(Values.toItems((InputSequence) result, null));
		else if (result instanceof Boolean)
			items.add(Atomic.of(((Boolean) result).booleanValue()));
		else if (result instanceof CharSequence)
			items.add(Atomic.of(result.toString()));
		else if (result instanceof Double || result instanceof Float)
			items.add(new Atomic(result instanceof Float ? DataTypes.FLOAT : DataTypes.DOUBLE, result));
		else if (result instanceof Number)
			items.add(Atomic.of(((Number) result).longValue()));
		return Iter.of(items);
	}

	public String toString() {
		return m_function.getName() + "(...)";
	}
}
