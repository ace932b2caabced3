package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Provides what an InputSequence holds, once, through its storeAll: all its items when it is given
 * opened but not positioned (as the administrative queriables give it), its current item when it
 * is positioned.
 */
public class DelegatingOutputSequenceProvider implements OutputSequenceProvider {
	private final InputSequence m_sequence;

	public DelegatingOutputSequenceProvider(InputSequence sequence) {
		m_sequence = sequence;
	}

	public void provide(QueryRuntime runtime, OutputSequence output) throws TLException {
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
