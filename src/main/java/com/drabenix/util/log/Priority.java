package com.drabenix.util.log;

/**
 * A named severity. Instances are shared constants compared by identity, see {@link ErrorPriority}.
 */
public class Priority {

	private final String m_name;

	protected Priority(String name) {
		m_name = name;
	}

	public String toString() {
		return m_name;
	}
}
