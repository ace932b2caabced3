package com.drabenix.server.workunit;

/**
 * One external variable a client binds for its statement: the declared type (e.g. "xs:string",
 * may be null) and the value in its serialized (lexical) form.
 */
public class Variable {

	private final String m_type;
	private final String m_value;

	public Variable(String type, String value) {
		m_type = type;
		m_value = value;
	}

	public String getType() {
		return m_type;
	}

	/** The serialized value. */
	public String getValue() {
		return m_value;
	}

	public String toString() {
		return m_value;
	}
}
