package com.drabenix.util;

/**
 * A changeable int holder (a counter that can be shared).
 */
public final class MutableInteger {

	private int m_value;

	public MutableInteger(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	/** Adds one and returns the new value. */
	public int increment() {
		return ++m_value;
	}

	/** Subtracts one and returns the new value. */
	public int decrement() {
		return --m_value;
	}
}
