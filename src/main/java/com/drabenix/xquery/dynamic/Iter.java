package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;

import java.util.ArrayList;
import java.util.List;

/**
 * A lazy sequence of items (nodes and atomic values) as expressions yield them: next() gives the
 * next item, or null at the end.
 */
public abstract class Iter {

	public static final Iter EMPTY = new Iter() {
		public Object next() {
			return null;
		}
	};

	/** The next item, or null when the sequence is exhausted. */
	public abstract Object next() throws TLException;

	public static Iter of(final Object item) {
		if (item == null)
			return EMPTY;
		return new Iter() {
			private boolean m_done;

			public Object next() {
				if (m_done)
					return null;
				m_done = true;
				return item;
			}
		};
	}

	public static Iter of(final List<?> items) {
		return new Iter() {
			private int m_index;

			public Object next() {
				return m_index < items.size() ? items.get(m_index++) : null;
			}
		};
	}

	/** Reads the rest of the sequence into a list. */
	public List<Object> toList() throws TLException {
		List<Object> items = new ArrayList<Object>();
		for (Object item = next(); item != null; item = next())
			items.add(item);
		return items;
	}
}
