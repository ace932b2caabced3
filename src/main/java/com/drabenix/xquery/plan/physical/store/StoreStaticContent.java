package com.drabenix.xquery.plan.physical.store;

import com.drabenix.util.CharArrayReference;

/**
 * A plan constant holding pre-marshalled content as char spans, chained after the content of an
 * earlier one. The storage hints (file or memory, capacities) are accepted for the plan builder;
 * this engine keeps the spans in memory.
 */
public class StoreStaticContent {

	private final StoreStaticContent m_previous;
	private final CharArrayReference[] m_spans;
	private final int m_count;

	public StoreStaticContent(StoreStaticContent previous, CharArrayReference[] spans, int count, boolean useFile,
			int initialCapacity, int growIncrement, int memorySize, boolean useMemory) {
		m_previous = previous;
		m_spans = spans;
		m_count = count;
	}

	/** The number of spans, including those of the content this one follows. */
	public int getSpanCount() {
		return m_count + (m_previous == null ? 0 : m_previous.getSpanCount());
	}

	/** The span at the index, counting the earlier content's spans first. */
	public CharArrayReference getSpan(int index) {
		int before = m_previous == null ? 0 : m_previous.getSpanCount();
		return index < before ? m_previous.getSpan(index) : m_spans[index - before];
	}
}
