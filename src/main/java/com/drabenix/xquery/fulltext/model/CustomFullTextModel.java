package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.io.SteppedTextIterator;

/**
 * Base of the sequences that index documents through a full-text model: the document's events go
 * to the model (the sequence's target), which feeds the text to a SteppedTextIterator whose words
 * the subclass reads.
 */
public abstract class CustomFullTextModel extends DelegatingOutputSequence {
	private final FullTextModel m_model;

	/** model must be an OutputSequence as well. */
	protected CustomFullTextModel(FullTextModel model) {
		super((OutputSequence)model);
		m_model = model;
	}

	public FullTextModel getFullTextModel() {
		return m_model;
	}

	/** Feeds the model's text to the iterator. */
	protected void initialize(QueryRuntime runtime, SteppedTextIterator iterator) throws TLException {
		m_model.initialize(runtime, iterator);
	}
}
