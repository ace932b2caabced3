package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * Passes the content of documents on without the document nodes (to add it to a sequence being
 * built).
 */
public class StripDocumentSequence extends DelegatingOutputSequence {
	public StripDocumentSequence(OutputSequence output) {
		super(output);
	}

	@Override
	public void storeDocument(CharArrayReference uri) {}

	@Override
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) {}

	@Override
	public void endDocument() {}
}
