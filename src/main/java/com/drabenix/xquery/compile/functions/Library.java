package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's own functions (fn: and tig:), by expanded name and arity.
 */
public final class Library {

	/** The implementation of a function: its result from the argument expressions. */
	public interface Body {
		Iter call(Env env, Expression[] arguments) throws TLException;
	}

	/** A function: its name, arity range and implementation. */
	public static final class Definition {
		final String m_name;
		final int m_min, m_max;
		final Body m_body;

		Definition(String name, int min, int max, Body body) {
			m_name = name;
			m_min = min;
			m_max = max;
			m_body = body;
		}

		public String getName() {
			return m_name;
		}

		/** The result; an argument of a type the body cannot take is a type error (XPTY0004). */
		public Iter call(Env env, Expression[] arguments) throws TLException {
			try {
				return m_body.call(env, arguments);
			} catch (ClassCastException e) {
				throw new TypeException(10004, "XPTY0004", "an argument of " + m_name + "() has a type it does not accept");
			}
		}
	}

	private static final Map<String, Definition[]> m_functions = new HashMap<String, Definition[]>();

	static {
		FnCore.register();
		FnText.register();
		FnTime.register();
		TigFunctions.register();
		TigStored.register();
	}

	private Library() {
	}

	/** Defines a function taking min to max arguments (max -1: any number). */
	static void define(CharSequence uri, String local, int min, int max, Body body) {
		String key = "{" + uri + "}" + local;
		Definition[] existing = m_functions.get(key);
		Definition[] all = existing == null ? new Definition[1] : java.util.Arrays.copyOf(existing, existing.length + 1);
		all[all.length - 1] = new Definition(local, min, max, body);
		m_functions.put(key, all);
	}

	/** The only collation the functions know: Unicode code points. */
	static final String CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

	/** Defines a function whose last argument, when given (as argument max), is a collation URI. */
	static void defineCollated(CharSequence uri, String local, int min, int max, Body body) {
		define(uri, local, min, max, (env, a) -> {
			if (a.length == max && !string(env, a[max - 1]).equals(CODEPOINT_COLLATION))
				throw new DynamicException(20020, "FOCH0002", "unsupported collation " + string(env, a[max - 1]));
			return body.call(env, a);
		});
	}

	/** The function of the name taking that many arguments, or null. */
	public static Definition get(QName name, int arity) {
		Definition[] candidates = m_functions.get("{" + name.getNamespaceURI() + "}" + name.getLocalName());
		if (candidates != null)
			for (Definition d : candidates)
				if (arity >= d.m_min && (d.m_max < 0 || arity <= d.m_max))
					return d;
		return null;
	}

	// ----------------------------------------------------------------- helpers for the definitions

	/** The single atomized value of an argument, or null. */
	static Atomic atomic(Env env, Expression argument) throws TLException {
		return argument.evaluateAtomic(env);
	}

	/** The string value of an optional string argument ("" for the empty sequence). */
	static String string(Env env, Expression argument) throws TLException {
		Atomic value = argument.evaluateAtomic(env);
		return value == null ? "" : value.stringValue();
	}

	/** The queriable of a collection URI (fn:collection), FODC0004 when there is none. */
	public static Queriable collection(Execution execution, String location) throws TLException {
		Queriable queriable;
		try {
			queriable = execution.getQueriable(new CharString(location));
		} catch (TLException e) {
			throw new DynamicException(40004, "FODC0004", "collection " + location + " cannot be retrieved: "
				+ e.getMessage(), e);
		}
		if (queriable == null)
			throw new DynamicException(40004, "FODC0004", "no collection " + location);
		return queriable;
	}

	static Iter one(Atomic value) {
		return Iter.of(value);
	}

	static Iter bool(boolean value) {
		return Iter.of(Atomic.of(value));
	}
}
