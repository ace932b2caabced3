package com.drabenix.util;

/**
 * A changeable boolean holder, for results handed back through a parameter.
 */
public final class MutableBoolean {

	private boolean m_value;

	public MutableBoolean(boolean value) {
		m_value = value;
	}

	public boolean getBooleanValue() {
		return m_value;
	}

	public void setBooleanValue(boolean value) {
		m_value = value;
	}
}
