package com.drabenix.util;

/**
 * One entry of a request's execution trace: a description of an {@link ExecutionUnit}.
 */
public final class StackTraceElement {

	private final String m_description;

	public StackTraceElement(String description) {
		m_description = description;
	}

	public String toString() {
		return m_description;
	}
}
