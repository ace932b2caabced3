package com.drabenix.util;

import java.util.ArrayList;

/**
 * A text buffer kept as a list of segments (UnsyncStringBuffers) of about a maximum size each, so that very
 * large texts need no single huge array. A new segment starts on {@link #rollOver()}; the segments are then
 * read back in order with {@link #getNextSegment()}.
 */
public class NoncontiguousStringBuffer {

	private final long m_segmentMaxSize;
	private final ArrayList<UnsyncStringBuffer> m_segments = new ArrayList<UnsyncStringBuffer>();
	private UnsyncStringBuffer m_current;
	private int m_nextSegment;

	/** @param segmentMaxSize the number of characters after which a segment counts as full */
	public NoncontiguousStringBuffer(long segmentMaxSize) {
		m_segmentMaxSize = segmentMaxSize;
		rollOver();
	}

	/**
	 * Appends text to the current segment.
	 * @param rollOverIfFull whether to start a new segment first when the text would make the current one
	 *        exceed the maximum size
	 */
	public void append(String text, boolean rollOverIfFull) {
		if (rollOverIfFull && m_current.getLength() > 0 && m_current.getLength() + text.length() > m_segmentMaxSize)
			rollOver();
		m_current.append(text);
	}

	/** Starts a new segment, unless the current one is still empty. */
	public void rollOver() {
		if (m_current == null || m_current.getLength() > 0) {
			m_current = new UnsyncStringBuffer();
			m_segments.add(m_current);
		}
	}

	public int getNumOfSegments() {
		return m_segments.size();
	}

	/** The number of characters in the current segment. */
	public long getCurrentSegmentSize() {
		return m_current.getLength();
	}

	public long getSegmentMaxSize() {
		return m_segmentMaxSize;
	}

	/** The next segment in order, or null after the last. */
	public UnsyncStringBuffer getNextSegment() {
		return m_nextSegment < m_segments.size() ? m_segments.get(m_nextSegment++) : null;
	}
}
