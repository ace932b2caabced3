/*
 * Wraps an output sequence so that a sink storing documents always receives a document. A
 * three-state field records whether the producer opened a document itself or whether one had to be
 * opened here. One is opened here, with no URI or properties, on the first element, text, comment
 * or processing instruction. setComplete ends only a document opened here, then passes completion
 * on. A producer's own storeDocument has to come before any content, because content written
 * earlier has already opened one here.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

/**
 * Makes a document of what is written: a sink that stores documents gets a document node around
 * content written without one (a stored procedure's element, for instance).
 */
public final class OutputSequenceWrapper {
	private OutputSequenceWrapper() {}

	public static OutputSequence wrap(QueryRuntime runtime, OutputSequence output) {
		return new DelegatingOutputSequence(output) {
			/** 0 nothing written yet, 1 a document given by the producer, 2 one opened here. */
			private int m_state;

			// Only state 0 moves to 2, so the document is opened at most once. Later content, or a
			// document the producer has given, leaves the state as it is.
			private void open() throws TLException {
				if (m_state == 0) {
					m_state = 2;
					super.storeDocument(null, null);
				}
			}

			@Override
			public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
				// State 1 stops open() from adding a document and stops setComplete from ending
				// one.
				m_state = 1;
				super.storeDocument(uri, properties);
			}

			@Override
			public void storeDocument(CharArrayReference uri) throws TLException {
				m_state = 1;
				super.storeDocument(uri);
			}

			@Override
			public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
				ElementAnnotation annotation, boolean isNill) throws TLException {
				open();
				super.storeElement(nodeId, prefix, name, depth, annotation, isNill);
			}

			@Override
			public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
				open();
				super.storeText(nodeId, value, depth, isComplete);
			}

			@Override
			public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
				open();
				super.storeComment(nodeId, value, depth, isComplete);
			}

			@Override
			public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
				CharArrayReference whiteSpace, boolean isComplete) throws TLException {
				open();
				super.storePI(nodeId, target, value, depth, whiteSpace, isComplete);
			}

			@Override
			public void setComplete() throws TLException {
				// The document opened here is ended before completion, so the wrapped sink sees
				// the end event first. In state 0, when nothing was written, no document is made
				// at all.
				if (m_state == 2)
					super.endDocument();
				super.setComplete();
			}
		};
	}
}
