package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.Namespaces;

import java.util.ArrayList;

/**
 * The prefix to namespace bindings in scope, innermost last. A new mapping holds the predeclared
 * prefixes ({@code xml}, {@code xs}, {@code xsi}, {@code fn}, {@code local}, ...). Scopes are opened
 * and closed with {@link #pushScope()} and {@link #popScope()}; the null prefix is the default
 * namespace.
 */
public class PrefixMapping {

	/** A binding. */
	private static final class Binding implements MappedNamespace {
		final CharArrayReference m_prefix;
		final CharArrayReference m_uri;

		Binding(CharArrayReference prefix, CharArrayReference uri) {
			m_prefix = prefix;
			m_uri = uri;
		}

		public CharArrayReference getPrefix() {
			return m_prefix;
		}

		public CharArrayReference getNamespaceURI() {
			return m_uri;
		}
	}

	private final ArrayList<Binding> m_bindings = new ArrayList<>();
	private final ArrayList<Integer> m_scopes = new ArrayList<>();

	public PrefixMapping() {
		this(Namespaces.PREDECLARED);
	}

	/** A mapping holding only the given (prefix, URI) bindings: a written XML document has just {@code xml}. */
	public PrefixMapping(CharArrayReference[][] predeclared) {
		for (CharArrayReference[] pair : predeclared)
			declare(pair[0], pair[1]);
	}

	/** Binds {@code prefix} (null or empty: the default namespace) to {@code uri} in the current scope. */
	public void declare(CharSequence prefix, CharSequence uri) {
		m_bindings.add(new Binding(prefix == null || prefix.length() == 0 ? null : new CharString(prefix.toString()),
			new CharString(uri == null ? "" : uri.toString())));
	}

	/** Opens a scope (an element start). */
	public void pushScope() {
		m_scopes.add(m_bindings.size());
	}

	/** Drops the bindings of the innermost scope. */
	public void popScope() {
		int mark = m_scopes.remove(m_scopes.size() - 1);
		m_bindings.subList(mark, m_bindings.size()).clear();
	}

	/** The binding of {@code prefix} (null: the default namespace), or null when it has none. */
	public MappedNamespace getMapping(CharSequence prefix) {
		for (int i = m_bindings.size() - 1; i >= 0; i--) {
			Binding b = m_bindings.get(i);
			if (prefix == null || prefix.length() == 0 ? b.m_prefix == null : b.m_prefix != null && b.m_prefix.equals(prefix))
				return b;
		}
		return null;
	}

	/** The URI bound to {@code prefix} (null: the default namespace), or null. */
	public CharArrayReference get(CharSequence prefix) {
		MappedNamespace b = getMapping(prefix);
		return b == null || b.getNamespaceURI().length() == 0 ? null : b.getNamespaceURI();
	}

	/**
	 * A prefix in scope bound to {@code uri}, or null; the default namespace (returned as the empty
	 * prefix) counts only with {@code allowDefault}.
	 */
	public CharArrayReference resolveReverse(CharSequence uri, boolean allowDefault) {
		for (int i = m_bindings.size() - 1; i >= 0; i--) {
			Binding b = m_bindings.get(i);
			if (b.m_uri.equals(uri) && (b.m_prefix != null || allowDefault) && getMapping(b.m_prefix) == b)
				return b.m_prefix == null ? CharArrayReference.NULL_REFERENCE : b.m_prefix;
		}
		return null;
	}
}
