/*
 * Hands out the document node once per pass: nextContext() returns true on the first call, then
 * false until reset(), refresh() or resetContent(). m_isInitial makes the next stream(count) start
 * at the first node index, while later calls pass NodeIndex.EMPTY.
 */
package com.drabenix.xquery.tlx.streaming.character;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

/**
 * This streams the document-node associated with the <code>Document</code> stored in the factory.
 */
public class DocumentAllStream extends AbstractCharacterStream {

	/**
	 * True once the document node of this pass has been handed out.
	 */
	private boolean m_next = false;
	
	protected boolean m_isInitial = true;

	public DocumentAllStream(SequenceProfile nextStream) {
		super(nextStream);
	}

	@Override
	public final void create() throws TLException {
		m_token = m_result.createToken(m_dataModel.getDocumentNode().getFieldNumber());
	}

	@Override
	public void initialize(QueryRuntime queryState, Node context) {
		context.assume(m_dataModel.getDocumentNode());
	}

	@Override
	public boolean nextContext(Node context) throws TLException {
		// The context is not changed here; initialize() already gave it the document node.
		boolean result = (false == m_next);
		if (result) {
			m_isInitial = true;
			m_next = true;
		}

		return result;
	}

	@Override
	public final boolean peekContext(Node context) {
		return !m_next;
	}

	@Override
	public final void reset(Node context) {
		assert context != null : "DocumentContextStream::reset(): node is null.";
		assert context.m_index.getIndex() == 0 : "DocumentContextStream::reset(): node index is not document node.";

		m_next = false;
		m_isInitial = true;

		context.setNodeIndex(m_dataModel.getFirstNodeIndex());
	}

	@Override
	public final void refresh() throws TLException {
		super.refresh();
		m_next = false;
		m_isInitial = true;
	}
	
	@Override
	public final void resetContent(Node context) throws TLException {
		super.refresh();
		
		// The local index is set from the context and marked, and m_isInitial makes the next
		// stream start from the first node index.
		m_dataModel.setNextIndex(context, m_localIndex);
		mark(m_localIndex);
		m_isInitial = true;
	}

	@Override
	protected boolean stream(int count) throws TLException {
		boolean result = false;
		// For example, the first call after a reset starts at the first node index, clears
		// m_isInitial, and the next call passes EMPTY.
		NodeIndex start = m_isInitial ? m_dataModel.getFirstNodeIndex() : NodeIndex.EMPTY;
		result =  m_result.streamComplete(m_token, start, m_array, m_offset, count, m_streamProfile) >= 0;
		m_isInitial = false;
		
		return result;
	}
}
