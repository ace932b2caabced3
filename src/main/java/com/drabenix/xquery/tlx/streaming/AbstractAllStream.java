/*
 * Streams the full content of each node supplied by a wrapped context stream, through the
 * character-stream machinery of the superclass. Calls that move through contexts (initialize,
 * nextContext, peekContext, reset, mark) are handed to the context stream. Each new context sets
 * this stream's own mark where that node's content begins and records the node's depth. stream()
 * then asks the result to stream everything from that mark down to that depth into the character
 * array. Lifecycle calls (associate, create, refresh, close, blockHeaderOptimizations) are applied
 * to both streams.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

public abstract class AbstractAllStream extends AbstractCharacterStream 
{
	
	protected final NativeStream m_contextStream;
	/**
	 * Depth of the current context node, passed to streamAll as the bound of the content streamed.
	 */
	protected int m_contextDepth;
	
	public AbstractAllStream(SequenceProfile streamProfile, NativeStream contextStream) 
	{
		
		super(streamProfile);
		
		assert contextStream != null : "AbstractAllStream(): contextStream is null.";
		m_contextStream = contextStream;
		
	}
	
	public final void associate(CanonicalData dataModel) 
	{
		super.associate(dataModel);
		m_contextStream.associate(dataModel);
	}
	
	public final void create() throws TLException 
	{
		m_contextStream.create();
		// The token is created only after the context stream has been created, and every later
		// stream() call reuses it.
		m_token = m_result.createToken(-1);
	}
	
	public final void initialize(QueryRuntime runtime, Node node) 
	{
		m_contextStream.initialize(runtime, node);
	}

	public final boolean nextContext(Node node) throws TLException 
	{
		if (m_contextStream.nextContext(node)) 
		{
			// Nodes other than elements and documents start their content at their own index. For
			// elements and documents, the data model supplies the index that follows the node.
			if (!NodeTypes.isElementOrDocument(node.m_nodeType)) 
			{		
				m_localIndex.assume(node.m_index);			
			} 
			else 
			{				
				m_dataModel.setNextIndex(node, m_localIndex);			
			}	
			
			// Take the new mark.
			super.mark(m_localIndex);
			m_contextDepth = node.m_depth;
			
			return true;
		}
		return false;
	}

	public final boolean peekContext(Node node) throws TLException 
	{
		return m_contextStream.peekContext(node);
	}

	public void mark(NodeIndex index) throws TLException 
	{
		m_contextStream.mark(index);
	}

	public void refresh() throws TLException 
	{
		super.refresh();
		m_contextStream.refresh();
	}

	public final void reset(Node node) throws TLException 
	{
		m_contextStream.reset(node);
		resetContent(node);
	}
	
	/**
	 * Repositions only this stream's content at the node's next index, without moving the context
	 * stream.
	 */
	public void resetContent(Node node) throws TLException 
	{
		super.refresh();
		m_dataModel.setNextIndex(node, m_localIndex);
		super.mark(m_localIndex);
	}
	
	public final void close() 
	{
		super.close();
		m_contextStream.close();
	}

	public final void blockHeaderOptimizations() 
	{
		super.blockHeaderOptimizations();
		m_contextStream.blockHeaderOptimizations();
	}
	
	/**
	 * True when streamAll returns a non-negative count for up to length characters written at
	 * m_offset.
	 */
	protected final boolean stream(int length) throws TLException 
	{
		return m_result.streamAll(m_token, m_mark, m_contextDepth, 
								  m_array, m_offset, length, m_streamProfile) >= 0;
	}
	
}
