package com.drabenix.xquery.codegen;

/**
 * Reflection handle of a class whose methods plans call (see {@link MethodInfo}).
 */
public class ClassInfo {

	private final Class<?> m_class;

	public ClassInfo(Class<?> type) {
		m_class = type;
	}

	public Class<?> getType() {
		return m_class;
	}

	public String toString() {
		return m_class.getName();
	}
}
