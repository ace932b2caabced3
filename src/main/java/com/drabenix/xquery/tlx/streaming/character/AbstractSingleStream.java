/*
 * Streams the nodes of one field with a one-node lookahead. peekContext() reads the next node into
 * a reused m_peek and sets m_isPeeked, and nextContext() hands that node over before reading
 * further. refresh() moves the mark back to index -1.
 */
package com.drabenix.xquery.tlx.streaming.character;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

abstract class AbstractSingleStream extends AbstractCharacterStream {

	/**
	 * Field number whose nodes are accessed by this <code>Stream</code>
	 */
	private final int m_field;

	/**
	 * Peek value used for <code>peekContext()</code>
	 */
	private Node m_peek;
	
	/**
	 * <b>true</b> means that the peek value is holding the next value
	 */
	private boolean m_isPeeked;

	protected AbstractSingleStream(SequenceProfile nextStream, int field) {
		super(nextStream);

		m_field = field;
	}

	@Override
	public final void create() throws TLException {
		m_token = m_result.createToken(m_field);
	}

	@Override
	public final boolean nextContext(Node context) throws TLException {
		assert context != null : "AbstractSingleStream::nextContext(): node is null.";

		boolean hasNext = true;

		// A peeked node must be consumed first, because the underlying stream has already advanced
		// past it and would otherwise skip it.
		if (m_isPeeked == true) {
			assert m_peek != null : "AbstractSingleStream::nextContext(): m_peek is null.";

			m_isPeeked = false;
			context.assume(m_peek);
		}
		else {
			hasNext = super.nextNode(context);
		}
		return hasNext;
	}

	@Override
	public final boolean peekContext(Node context) throws TLException {
		boolean hasNext = true;

		if (m_isPeeked == true) {
			context.assume(m_peek);
		}
		else {
			// Allocated once on first peek and reused by later peeks.
			if (m_peek == null) {
				m_peek = new Node(m_tlxQueryState);
			}

			if (super.nextNode(m_peek) == true) {
				m_isPeeked = true;
				context.assume(m_peek);
			}
			else {
				// At the end the flag stays false, so the next call asks the stream again.
				hasNext = false;
			}
		}

		return hasNext;
	}

	@Override
	public final void refresh() throws TLException {
		super.refresh();
		
		m_localIndex.setIndex(-1);
		mark(m_localIndex);
	}
}
