/*
 * Walks a list of typed values one at a time. The position starts before the first value, next()
 * moves it on while hasNext() sees another value, getTypedValue() reads the value at the position,
 * and reset() moves back before the first.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

import java.util.Arrays;
import java.util.List;

/**
 * A sequence of atomic values.
 */
public class ValueSequence extends AbstractInputSequence {
	private final List<TypedValue> m_values;
	/**
	 * -1 means before the first value, so next() must run once before getTypedValue returns
	 * anything.
	 */
	private int m_position = -1;

	public ValueSequence(TypedValue... values) {
		this(Arrays.asList(values));
	}

	public ValueSequence(List<TypedValue> values) {
		m_values = values;
	}

	@Override
	public boolean hasNext() {
		return m_position + 1 < m_values.size();
	}

	@Override
	public boolean next() {
		if (!hasNext())
			return false;
		m_position++;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return m_values.isEmpty();
	}

	@Override
	protected boolean isPositioned() {
		return m_position >= 0;
	}

	@Override
	public TypedValue getTypedValue() throws TLException {
		// Gives null only before the first next() or after reset; once next() fails, the last
		// value stays current.
		return m_position >= 0 && m_position < m_values.size() ? m_values.get(m_position) : null;
	}

	@Override
	public void reset() {
		m_position = -1;
	}
}
