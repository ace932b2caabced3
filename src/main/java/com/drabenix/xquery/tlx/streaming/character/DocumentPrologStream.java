/*
 * Streams prolog nodes of one node type from field 3. initialize() gives the context string data
 * type, depth 0, no name and prefix index 65535, and stream() passes the node type and current
 * mark to streamProlog().
 */
package com.drabenix.xquery.tlx.streaming.character;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;

/**
 * This streams the single prolog <code>Node</code> associated with the <code>Document</code>
 * stored in the factory.
 */
public class DocumentPrologStream extends AbstractSingleStream {

	/**
	 * The node type of this <code>DocumentPrologStream</code> object
	 */
	private final int m_nodeType;

	public DocumentPrologStream(SequenceProfile nextStream, int nodeType) {
		super(nextStream, 3);

		m_nodeType = nodeType;
	}

	@Override
	public final void initialize(QueryRuntime queryState, Node context) {
		context.m_nodeType = m_nodeType;
		context.m_dataType = DataTypes.STRING;
		context.m_depth = 0;
		context.m_prefixIndex = 65535;
		context.m_name = null;
	}

	@Override
	protected final boolean stream(int count) throws TLException {
		// A negative count from the result means the streaming failed.
		return m_result.streamProlog(m_token,
									 m_nodeType, 
									 m_mark,
									 m_array,
									 m_offset,
									 count,
									 m_streamProfile) >= 0;
	}
}
