package com.drabenix.xquery.tlx.streaming.binary;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.SequenceProfile;

/**
 * Streams nodes of a particular binary field 'step' virtual tokens away
 */
public class BinarySingleStepStream extends BinarySingleStream {

	/**
	 * Number of steps this stream represents
	 */
	private final int m_step;

	/**
	 * Creates the Stream
	 *
	 * @param nextStream the sequence profile of this stream
	 * @param tlxMetaNode the meta node this stream represents
	 * @param step the number of virtual tokens this stream represents in the native token factory.
	 */
	public BinarySingleStepStream(SequenceProfile nextStream, MetaNode tlxMetaNode, int step) {

		// The superclass resolves the field number from the meta node. The step only changes which
		// token create() builds and how stream() fetches.
		super(nextStream, tlxMetaNode);

		// Step 0 is accepted; only a negative step is rejected, and only when assertions are
		// enabled.
		assert step >= 0 : "BinarySingleStepStream(): step is negative.";

		m_step = step;
	}

	/**
	 * Creates the virtual token in the native token factory.
	 *
	 * @throws TLException if the native token cannot be created.
	 */
	@Override
	public void create() throws TLException {

		// create the virtual token 'm_step' <code>Node</code> positions away
		// from the current position in the native token factory.

		m_token = m_result.createStepToken(m_step);
	}

	/**
	 * Streams nodes of the field by step.
	 *
	 * @return <b>true</b> if the native token points to a node; otherwise, returns <b>false</b>.
	 * @throws TLException if streaming fails.
	 */
	@Override
	protected boolean stream() throws TLException {

		// request to stream all nodes for the field represented by this <code>BinarySingleStepStream</code>.

		m_streamed = m_result.streamBinaryByStep(m_token, m_mark, m_bytes);

		// return result of streaming.

		return m_streamed >= 0;
	}
}
