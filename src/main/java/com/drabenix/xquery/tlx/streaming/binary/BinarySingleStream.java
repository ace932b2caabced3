package com.drabenix.xquery.tlx.streaming.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractBinaryStream;

/**
 * Base class for all NativeStream objects that stream binary nodes of a single type, that is,
 * naming the corresponding QName is sufficient to retrieve all nodes from the database.
 */
public class BinarySingleStream extends AbstractBinaryStream {

	/**
	 * Supplies the field number at construction, and the name and depth given to each context in
	 * initialize().
	 */
	protected final MetaNode m_metaNode;

	/**
	 * Field number whose nodes are accessed by this <code>Stream</code>.
	 */
	protected final int m_field;

	public BinarySingleStream(SequenceProfile nextStream, MetaNode metaNode) {
		super(nextStream);

		assert metaNode != null : "BinaryStream(): metaNode is null.";
		// Only binary meta nodes are accepted, and this is checked only when assertions are
		// enabled.
		assert metaNode.getNodeType() == NodeTypes.BINARY : "BinaryStream(): tlxMetaNode does not represent a binary node.";

		m_metaNode = metaNode;
		// Uses m_tlxQueryState, so it must be usable as soon as the superclass constructor
		// returns.
		m_field = m_tlxQueryState.getFieldNumber(m_metaNode);
	}

	@Override
	public void create() throws TLException {

		// a single token for the field of this stream

		m_token = m_result.createToken(m_field);
	}

	@Override
	public final void initialize(QueryRuntime queryState, Node context) {
		// Field, name and depth are set after the superclass initialize, so these values replace
		// anything it set. The method is final, so step streams get the same setup.
		super.initialize(queryState, context);

		// save field number for refreshing the Nodes

		context.m_index.setField(m_field);

		// initialize cached data for the node

		context.m_name = m_metaNode.getName();
		context.m_depth = m_metaNode.getDepth();
	}

	/**
	 * Streams <code>Node</code> from RDB into the <code>MemoryPool</code>.
	 *
	 * @return <b>true</b> if the native token points to a node; otherwise, returns <b>false</b>.
	 * @throws TLException if streaming fails.
	 */
	@Override
	protected boolean stream() throws TLException {

		// stream all nodes for the field represented by this <code>BinaryStream</code> object.

		m_streamed = m_result.streamBinary(m_token, m_mark, m_bytes);

		// return result of streaming.

		return m_streamed >= 0;
	}
}
