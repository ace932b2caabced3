package com.drabenix.xquery.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Namespaces;

import java.util.ArrayList;
import java.util.List;

/**
 * The statically known namespaces while a query is parsed: the predeclared ones, those the prolog
 * declares and those of the direct element constructors being parsed (innermost last), with the
 * default element and function namespaces.
 */
public final class NamespaceContext {

	/** prefix, uri pairs; later entries hide earlier ones. */
	private final List<String> m_bindings = new ArrayList<String>();
	private final List<Integer> m_marks = new ArrayList<Integer>();
	private String m_defaultFunction = Namespaces.FN_URI.toString();

	public NamespaceContext() {
		for (CharArrayReference[] binding : Namespaces.PREDECLARED)
			declare(binding[0].toString(), binding[1].toString());
		declare("err", "http://www.w3.org/2005/xqt-errors");
		declare("", "");
	}

	/** Binds the prefix ("" for the default element namespace; an empty URI undeclares it). */
	public void declare(String prefix, String uri) {
		m_bindings.add(prefix);
		m_bindings.add(uri);
	}

	/** The URI of the prefix, or null when it is not declared. */
	public String lookup(String prefix) {
		for (int i = m_bindings.size() - 2; i >= 0; i -= 2)
			if (m_bindings.get(i).equals(prefix))
				return m_bindings.get(i + 1);
		return null;
	}

	public String getDefaultElementNamespace() {
		String uri = lookup("");
		return uri == null || uri.isEmpty() ? null : uri;
	}

	public String getDefaultFunctionNamespace() {
		return m_defaultFunction;
	}

	public void setDefaultFunctionNamespace(String uri) {
		m_defaultFunction = uri;
	}

	/** A copy of the bindings now in scope (for names computed at run time). */
	public NamespaceContext snapshot() {
		NamespaceContext copy = new NamespaceContext();
		copy.m_bindings.clear();
		copy.m_bindings.addAll(m_bindings);
		copy.m_defaultFunction = m_defaultFunction;
		return copy;
	}

	/** The bindings in scope that name a namespace, as a prefix mapping (later ones hiding earlier ones). */
	public PrefixMapping toPrefixMapping() {
		PrefixMapping mapping = new PrefixMapping(new CharArrayReference[0][]);
		for (int i = 0; i < m_bindings.size(); i += 2)
			if (!m_bindings.get(i + 1).isEmpty() && !lookup(m_bindings.get(i)).isEmpty())
				mapping.declare(m_bindings.get(i), m_bindings.get(i + 1));
		return mapping;
	}

	/** Opens a scope (a direct element constructor's namespace attributes). */
	public void push() {
		m_marks.add(m_bindings.size());
	}

	public void pop() {
		int mark = m_marks.remove(m_marks.size() - 1);
		while (m_bindings.size() > mark)
			m_bindings.remove(m_bindings.size() - 1);
	}
}
