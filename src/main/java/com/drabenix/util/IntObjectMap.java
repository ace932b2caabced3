package com.drabenix.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from {@code int} keys to objects. {@link #iterator()} runs over the values.
 */
public class IntObjectMap<V> {

	private final HashMap<Integer, V> m_map = new HashMap<Integer, V>();

	/** Stores {@code value} under {@code key}; returns the value it replaces, or null. */
	public V put(int key, V value) {
		return m_map.put(key, value);
	}

	public V get(int key) {
		return m_map.get(key);
	}

	/** Removes the entry; returns its value, or null. */
	public V remove(int key) {
		return m_map.remove(key);
	}

	public void clear() {
		m_map.clear();
	}

	public int size() {
		return m_map.size();
	}

	/** The values. */
	public Iterator<V> iterator() {
		return m_map.values().iterator();
	}

	/** The values, in the given array if it is large enough (as {@link java.util.Collection#toArray(Object[])}). */
	public V[] toArray(V[] array) {
		return m_map.values().toArray(array);
	}
}
