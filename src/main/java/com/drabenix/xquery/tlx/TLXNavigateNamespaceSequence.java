package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xml.io.OutputSequence;

/**
 * TLXNavigateNamespaceSequence is special interceptor that identifies
 * namespace attributes in the input. Including a meta node in this
 * interceptor makes the query state include all nodes.<p>
 */

public class TLXNavigateNamespaceSequence extends TLXLockingSequence {
	/** flag to set to determine when the all Nodes have been stored */
	protected boolean m_isAllStored;

	/**
	 * A temporary <Code>Node</Code> used to look ahead for boundaries.
	 */
	protected final Node m_node = new Node(m_tlxQueryState);

	/**
	 * initializes NavigateNamespaceSequence
	 */
	public TLXNavigateNamespaceSequence(
		TLXQueryState tlxQueryState,
		DecoratorSequence decoratedSequence,
		int metaInfoIndex,
		String variableType) {
		super(
			tlxQueryState,
			decoratedSequence,
			9,
			metaInfoIndex,
			variableType);
	}

	/**
	 * {@inheritDoc}
	 */
	public void includeMetaNode(int summaryCount, int metaNodeIndex) throws TLException {
		super.includeMetaNode(summaryCount, metaNodeIndex);
		// Any included meta node makes the query state include all nodes. includeAll() is called
		// only when that is not already so.
		if (!m_tlxQueryState.isAllIncluded())
			m_tlxQueryState.includeAll();
	}

	/**
	 * next clears the stored flag and advances to the next node.
	 * 
	 * @return true if there are more nodes.
	 */
	public boolean next() throws TLException {
		// Cleared so that the first storeAll() for a new node does not reset the content stream.
		m_isAllStored = false;
		return super.next();
	}

	/**
	 * {@inheritDoc}
	 */
	public void storeAll(OutputSequence outputSequence, int output)
		throws TLException {
		// Only an element context node is accepted.
		assert(m_contextNode.m_nodeType == NodeTypes.ELEMENT)
			: "TLXNavigateNamespaceSequence::storeAll(): invalid context node type.";

		// see if we are storing a recursive context
		if (m_isAllStored)
			resetContentStream(m_contextNode);

		// store all namespace nodes that are descendants of the context node
		int initDepth = m_contextNode.m_depth;
		if (initDepth < 0)
			initDepth = 0;
		// Depths are taken relative to the context node, and a negative context depth counts as 0.
		// Example: depth 2 and output 5 give relative depth 3 and maximum depth 5.
		int relativeDepth = output - initDepth;
		int maxDepth = m_contextNode.m_depth + relativeDepth;
		m_contextNode.store(relativeDepth, outputSequence, maxDepth);
		// m_node is assumed from the context node only when that node is incomplete.
		if (!m_contextNode.m_isComplete)
			m_node.assume(m_contextNode);
		while (loadNextNode(m_node, false)) {
			// Every node loaded after the context node is expected to be type 13.
			assert m_node.m_nodeType
				== 13
				: "TLXNavigateNamespaceSequence::storeAll(): node type is invalid.";
			m_node.store(relativeDepth, outputSequence, maxDepth);
		}

		// set the all stored flag to true
		m_isAllStored = true;
	}
}
