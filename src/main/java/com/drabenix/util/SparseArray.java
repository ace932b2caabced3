package com.drabenix.util;

import java.util.Arrays;

/**
 * An array indexed by small non-negative ints that grows on demand; unset slots read as null.
 */
public class SparseArray {

	private Object[] m_elements;

	public SparseArray() {
		this(16);
	}

	public SparseArray(int initialCapacity) {
		m_elements = new Object[Math.max(initialCapacity, 1)];
	}

	/** The element at {@code index}, or null if none was set there. */
	public Object elementAt(int index) {
		return index < m_elements.length ? m_elements[index] : null;
	}

	public void set(int index, Object element) {
		if (index >= m_elements.length)
			m_elements = Arrays.copyOf(m_elements, Math.max(index + 1, m_elements.length * 2));
		m_elements[index] = element;
	}

	/** Unsets all slots. */
	public void clear() {
		Arrays.fill(m_elements, null);
	}
}
