/*
 * Describes one window of streamed nodes: how many were streamed and remain, first and last node
 * index, a mark, exhaustion and first-window flags, start and end offsets, and an event counter.
 * attach() fills these from a header in a char buffer, and clear() restores the empty state.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xquery.tlx.NodeIndex;

public final class StreamProfile {

	public static final int BUFFER_SIZE = 32;

	public int m_offset;

	public int m_endOffset;

	public int m_streamed;

	public int m_remaining;

	public NodeIndex m_mark = new NodeIndex();

	public NodeIndex m_first = new NodeIndex();

	public NodeIndex m_last = new NodeIndex();

	public boolean m_exhausted;

	public boolean m_isFirst;

	public int m_eventCount;

	/**
	 * Calling clear() sets first to its maximum and last to index 0, which plain field defaults
	 * would not do.
	 */
	public StreamProfile() {
		clear();
	}

	public NodeIndex getMarkIndex() {
		return m_mark;
	}
	
	public final NodeIndex getFirstIndex() {
		return m_first;
	}

	public final NodeIndex getLastIndex() {
		return m_last;
	}

	public final int getStreamed() {
		return m_streamed;
	}

	public final boolean isEmpty() {
		return 0 == m_streamed;
	}

	public final int getRemaining() {
		return m_remaining;
	}

	/**
	 * True only when the given index is empty and the last attached header reported the stream as
	 * exhausted.
	 */
	public final boolean isExhausted(NodeIndex index) {
		return index.isEmpty() && m_exhausted;
	}

	public final boolean isFirstWindow() {
		return m_isFirst;
	}

	public final int getOffset() {
		return m_offset;
	}

	public final int getEndOffset() {
		return m_endOffset;
	}
	
	public final int bumpEventNumber() {
		return ++m_eventCount;
	}
	
	public final int getEventCount() {
		return m_eventCount;
	}

	/**
	 * Either lower bound suffices, strictly after a non-empty mark or at or after first, and the
	 * index must also be at or before last.
	 */
	public final boolean inRange(NodeIndex index) {
		return ((false == m_mark.isEmpty()) && index.isAfter(m_mark) || index.isAfterOrEqual(m_first)) 
				&& index.isBeforeOrEqual(m_last);
	}

	public final void attach(int offset, NodeIndex mark, int eventCount, char[] buffer) {
		// With eventCount zero or below, the profile, including its event count, is left
		// unchanged.
		if (0 < eventCount) {
			bumpEventNumber();

			// the buffer holds the stream header as a sequence of native ints
			m_streamed = NativeReader.readInt(buffer, 0);
			m_remaining = NativeReader.readInt(buffer, 2);
			// Ints take two chars each, so first and last, read at 4 and 8, each span four chars;
			// their field numbers are then overwritten from 12 and 14.
			m_first.read(buffer, 4);
			m_last.read(buffer, 8);
			m_first.m_field = NativeReader.readInt(buffer, 12);
			m_last.m_field = NativeReader.readInt(buffer, 14);
			m_exhausted = NativeReader.readInt(buffer, 16) > 0;
			m_isFirst = NativeReader.readInt(buffer, 18) > 0;
			m_offset = offset;
			// Must follow the offset assignment; for example offset 100 with 20 streamed gives end
			// offset 120.
			m_endOffset = m_offset + m_streamed;
			m_mark.assume(mark);
		}
		return;
	}

	public final void clear() {
		m_mark.clear();
		m_first.assumeMax();
		m_last.setIndex(0);
		m_streamed = 0;
		m_remaining = 0;
		m_exhausted = false;
		m_isFirst = false;
		m_offset = 0;
		m_endOffset = 0;
		m_eventCount = 0;
	}

	@Override
	public String toString() {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		buffer.append("first[" + m_first.toString(false) + "] ");
		buffer.append("last[" + m_last.toString(false) + "] ");
		buffer.append("mark[" + m_mark.toString(false) + "] ");
		buffer.append("size[" + m_streamed + "] ");
		buffer.append("offset[" + m_offset + "] ");
		buffer.append("events(" + m_eventCount + "] ");
		buffer.append("exhausted(" + m_exhausted + "]");
		return buffer.toString();
	}
}
