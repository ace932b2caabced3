/*
 * Calls a function declared in the prolog. enter creates a frame of the function's frame size and
 * stores each argument in slots 0 to n-1, converted to its parameter type when one is declared.
 * The body is then evaluated in that frame. With a declared result type, the whole result is
 * evaluated and converted; without one, the body is iterated or pushed directly.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Conversion;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.UserFunction;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Sink;

import java.util.List;

/**
 * A call of a function declared in the prolog: the arguments, converted to the parameter types,
 * fill the first slots of a new frame in which the body is evaluated.
 */
public final class UserCall extends Expression {

	private final UserFunction m_function;
	private final Expression[] m_arguments;

	public UserCall(UserFunction function, Expression[] arguments) {
		m_function = function;
		m_arguments = arguments;
	}

	public Expression analyze(StaticScope scope) {
		return this;
	}

	private Env enter(Env env) throws TLException {
		Env frame = env.newFrame(m_function.getFrameSize());
		for (int i = 0; i < m_arguments.length; i++) {
			// Arguments are evaluated in the caller's env, not in the new frame.
			List<Object> value = m_arguments[i].evaluate(env);
			SequenceType type = m_function.getParameterType(i);
			// A null parameter type leaves the value unconverted. The label names the argument
			// from 1, as in "argument 2 of f".
			frame.set(i, type == null ? value : Conversion.convert(value, type, "argument " + (i + 1) + " of "
				+ m_function.getName().getLocalName()));
		}
		return frame;
	}

	public Iter iterate(Env env) throws TLException {
		Env frame = enter(env);
		SequenceType result = m_function.getResultType();
		// Without a result type, the body's own iterator is returned, so evaluation stays lazy.
		if (result == null)
			return m_function.getBody().iterate(frame);
		return Iter.of(Conversion.convert(m_function.getBody().evaluate(frame), result, "the result of "
			+ m_function.getName().getLocalName()));
	}

	public void push(Env env, Sink sink) throws TLException {
		// A declared result type must be converted as a whole, so the body is not pushed straight
		// into the sink and the inherited push is used instead.
		if (m_function.getResultType() != null)
			super.push(env, sink);
		else
			m_function.getBody().push(enter(env), sink);
	}

	public String toString() {
		return m_function.getName().getLocalName() + "(...)";
	}
}
