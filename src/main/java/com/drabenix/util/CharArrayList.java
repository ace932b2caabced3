package com.drabenix.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of char array references, written out together, that keeps the total number of characters.
 */
public class CharArrayList {

	private final ArrayList<CharArrayReference> m_items = new ArrayList<CharArrayReference>();
	private int m_charCount;

	public void add(CharArrayReference item) {
		m_items.add(item);
		m_charCount += item.getLength();
	}

	public void clear() {
		m_items.clear();
		m_charCount = 0;
	}

	/** The number of references. */
	public int size() {
		return m_items.size();
	}

	/** The total number of characters in all references. */
	public int getCharCount() {
		return m_charCount;
	}

	public Iterator<CharArrayReference> iterator() {
		return m_items.iterator();
	}
}
