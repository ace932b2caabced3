package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.QName;

/**
 * The value of an xs:QName: the expanded name and the prefix it was written with. Equality is
 * that of the expanded names.
 */
public final class QNameValue {

	private final String m_prefix;
	private final QName m_name;

	public QNameValue(String prefix, QName name) {
		m_prefix = prefix == null ? "" : prefix;
		m_name = name;
	}

	public String getPrefix() {
		return m_prefix;
	}

	public QName getName() {
		return m_name;
	}

	public boolean equals(Object o) {
		return o instanceof QNameValue && ((QNameValue) o).m_name.equals(m_name);
	}

	public int hashCode() {
		return m_name.hashCode();
	}

	public String toString() {
		String local = m_name.getLocalName().toString();
		return m_prefix.isEmpty() ? local : m_prefix + ":" + local;
	}
}
