/*
 * Runs the same single pass as its parent, but presents the document node as a text node with a
 * null value reference, and streams atomized content through streamAtomize().
 */
package com.drabenix.xquery.tlx.streaming.character;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;

/**
 * Similar to DocumentAllStream but only supports atomize operation.
 *
 * @see DocumentAllStream
 */
public class DocumentAtomizeStream extends DocumentAllStream {
	
	public DocumentAtomizeStream(SequenceProfile nextStream) {
		super(nextStream);
	}

	@Override
	public final boolean nextContext(Node context) throws TLException {
		boolean result = super.nextContext(context);
		
		if (result) {
			// Reapplied on each pass because the node type and value are overwritten below.
			context.assume(m_dataModel.getDocumentNode());
			context.m_nodeType = NodeTypes.TEXT;
			context.m_value = CharArrayReference.NULL_REFERENCE;
		}
		
		return result;
	}

	@Override
	protected final boolean stream(int count) throws TLException {
		NodeIndex start = m_isInitial ? m_dataModel.getFirstNodeIndex() : NodeIndex.EMPTY;
		// Same start rule as the parent: the first node index only on the first call after a
		// reset, EMPTY afterwards.
		int streamCount = m_result.streamAtomize(m_token, start, -1, m_array, m_offset, count, m_streamProfile);
		m_isInitial = false;

		return streamCount >= 0;
	}
}
