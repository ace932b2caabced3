package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;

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

		public Iter call(Env env, Expression[] arguments) throws TLException {
			return m_body.call(env, arguments);
		}
	}

	private static final Map<String, Definition[]> m_functions = new HashMap<String, Definition[]>();

	static {
		FnCore.register();
		FnText.register();
		FnTime.register();
		TigFunctions.register();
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

	static Iter one(Atomic value) {
		return Iter.of(value);
	}

	static Iter bool(boolean value) {
		return Iter.of(Atomic.of(value));
	}
}
