package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.dynamic.Atomizer;

/**
 * Input sequence for navigating all nodes in a document including 
 * content node.
 */
public class TLXNavigateAllSequence extends TLXLockingSequence
{
	/**
	 * Protected node for incremental loading.
	 */
	protected final Node m_node = new Node(m_tlxQueryState);
	
	/**
	 * The atomizer used on demand.
	 */
	private Atomizer m_atomizer;
	
	/**
	 * Initializes this navigate all sequence.
	 */
	public TLXNavigateAllSequence(
					TLXQueryState queryState,
					DecoratorSequence parent,
					int inputMode,
					int axis,
					String resource)
	{
		super(queryState, parent, inputMode, axis, resource);
	}

	/**
	 * Atomizes this sequence, creating the atomizer on first use.
	 */
	@Override
	public TypedValue getTypedValue() throws TLException
	{
		// Created on first use and reused afterwards. end() releases it.
		if (m_atomizer == null)
			m_atomizer = new Atomizer();
		return m_atomizer.atomize(this);
	}
	
	/**
	 * Stores the context node and all following nodes into the output sequence.
	 */
	@Override
	public void storeAll(OutputSequence __out, int level) throws TLException
	{
		// An empty sequence writes nothing.
		if (isEmpty())
			return; // bad...should never happen.
		int depth, parent, current;
		
		// prepare content streams if they haven't been read already.
		if (m_isContentAdvanced)
			resetContentStream(m_contextNode);
			
		// compute depth offset
		depth = m_contextNode.m_depth;
		// Rebases depths so the context node lands at the requested level. For example, level 3
		// with context depth 2 gives an offset of 1. A negative depth counts as 0.
		current = level - (depth < 0 ? 0 : depth);
		
		// store context node first - parent's depth is -1 
		parent = -1;
		// The context node is stored with parent -1.
		m_contextNode.store(current, __out, parent);
		// context node will likely have child pointers...load next node before
		// anything else (content, starting position, etc. is overwritten.
		if (!m_contextNode.m_isComplete)
			m_node.assume(m_contextNode);

		// element nodes become the parent of the following nodes
		if (m_contextNode.m_nodeType == NodeTypes.ELEMENT)
			parent = m_contextNode.m_depth + current;
		
		// now write all remaining nodes.
		while (loadNextNode(m_node, false))
		{
			m_node.store(current, __out, parent);
			// adjust the parent depth for the next node.
			if (m_node.m_nodeType == NodeTypes.ELEMENT)
				parent = m_node.m_depth + current;
		}
		
		// Marks the context node as fully read. A later storeAll() then resets the content stream
		// before storing again.
		m_contextNode.m_isChunked = false;
		m_contextNode.m_isComplete = true;
		m_isContentAdvanced = true;
	}
	
	/**
	 * Releases the helper node and the atomizer.
	 */
	@Override
	public void end()
	{
		// Releases the helper node and atomizer before the superclass ends.
		m_node.release();
		if (m_atomizer != null)
		{
			m_atomizer.release();
			m_atomizer = null;
		}			
		super.end();
	}
}
