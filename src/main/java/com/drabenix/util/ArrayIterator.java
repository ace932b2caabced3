/*
 * Hands out the first count elements of an array in index order, one per next() call, reading the
 * array itself rather than a copy.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the first {@code count} elements of an array.
 */
public class ArrayIterator<T> implements Iterator<T> {

	private final T[] m_array;
	private final int m_count;
	private int m_index;

	public ArrayIterator(T[] array) {
		this(array, array.length);
	}

	public ArrayIterator(T[] array, int count) {
		m_array = array;
		m_count = count;
	}

	public boolean hasNext() {
		return m_index < m_count;
	}

	/**
	 * Once count elements are returned, further calls throw.
	 */
	public T next() {
		if (m_index >= m_count)
			throw new NoSuchElementException();
		return m_array[m_index++];
	}
}
