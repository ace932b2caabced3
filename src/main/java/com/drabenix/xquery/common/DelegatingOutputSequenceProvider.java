package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Provides what an InputSequence holds, once: given opened but not positioned (as the
 * administrative queriables give it), it moves onto each item and stores it, as a native sequence,
 * which reads its document only once moved onto it, needs.
 */
public class DelegatingOutputSequenceProvider implements OutputSequenceProvider {
	private final InputSequence m_sequence;

	public DelegatingOutputSequenceProvider(InputSequence sequence) {
		m_sequence = sequence;
	}

	public void provide(QueryRuntime runtime, OutputSequence output) throws TLException {
		while (m_sequence.next())
			m_sequence.storeAll(output, 0);
		output.setComplete();
	}

	public boolean next(QueryRuntime runtime) throws TLException {
		return false;
	}

	public boolean isAggregated() {
		return true;
	}

	public CharArrayReference getDocumentURI() throws TLException {
		return null;
	}

	public void release() throws TLException {
		m_sequence.end();
	}
}
