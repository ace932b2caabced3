package com.drabenix.xquery.common;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * QueryContext of queries the server runs for itself: external variables bound by name with
 * bind(name, type, value), an optional context item, options; messages are not kept (subclasses
 * decide).
 */
public class StandaloneQueryContext implements QueryContext {
	private final Queriable m_implicitContext;
	private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();
	private final Map<String, String> m_types = new HashMap<String, String>();
	private final Map<QName, CharArrayReference> m_options = new HashMap<QName, CharArrayReference>();

	public StandaloneQueryContext() {
		this(null);
	}

	/** A context whose queries start with the given context item. */
	public StandaloneQueryContext(Queriable implicitContext) {
		m_implicitContext = implicitContext;
	}

	/**
	 * Binds the external variable $name (a local name or "{uri}local") to a value of the given
	 * type, e.g. bind("desiredName", "xs:string", "admin").
	 */
	public void bind(String name, String type, Object value) {
		m_values.put(name, value);
		m_types.put(name, type);
	}

	public Iterator<String> getVariableNames() {
		return m_values.keySet().iterator();
	}

	public String getVariableType(String name) {
		return m_types.get(name);
	}

	public Object getVariable(String name) {
		return m_values.get(name);
	}

	public Queriable getImplicitContext() {
		return m_implicitContext;
	}

	public CharArrayReference getOption(QName name) {
		return m_options.get(name);
	}

	public void setOption(QName name, CharArrayReference value) {
		m_options.put(name, value);
	}

	public boolean log(int level, String message) {
		return false;
	}

	public boolean log(int level, CharArrayReference message) {
		return false;
	}

	public boolean log(int level, TLMessageEnabled message) {
		return false;
	}
}
