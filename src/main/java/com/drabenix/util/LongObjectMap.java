package com.drabenix.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from {@code long} keys to objects. {@link #iterator()} runs over the values.
 */
public class LongObjectMap<V> {

	private final HashMap<Long, V> m_map = new HashMap<Long, V>();

	/** Stores {@code value} under {@code key}; returns the value it replaces, or null. */
	public V put(long key, V value) {
		return m_map.put(key, value);
	}

	public V get(long key) {
		return m_map.get(key);
	}

	/** Removes the entry; returns its value, or null. */
	public V remove(long key) {
		return m_map.remove(key);
	}

	public int size() {
		return m_map.size();
	}

	/** The values. */
	public Iterator<V> iterator() {
		return m_map.values().iterator();
	}

	/** The values. */
	public Object[] toArray() {
		return m_map.values().toArray();
	}
}
