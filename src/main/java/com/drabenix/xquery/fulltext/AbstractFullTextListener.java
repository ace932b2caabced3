/*
 * Supplies defaults for FullTextListener. The three-argument beginDocument starts the document by
 * its URI through the one-argument overload. It then copies the original content type and last
 * update time from the document properties when they are present. Sentence, paragraph and boundary
 * calls do nothing here.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticInfo;

import java.util.Date;

/**
 * Base FullTextListener: a document begins with its id, content type and modification time taken
 * from its properties; sentence and paragraph marks are not kept; every information is of interest.
 */
public abstract class AbstractFullTextListener implements FullTextListener {

	protected AbstractFullTextListener() {}

	/**
	 * Null properties leave only the URI-based start; each property is read into a fresh value and
	 * is passed on only when non-empty.
	 */
	public void beginDocument(QueryRuntime runtime, CharArrayReference uri, PropertyAccessor properties) throws TLException {
		beginDocument(uri);
		if (properties == null)
			return;
		final XSString type = new XSString();
		properties.getProperty(type, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
		if (!type.isEmpty())
			setFileType(type);
		final XSDateTime modified = new XSDateTime();
		properties.getProperty(modified, InputSequenceProperties.LAST_UPDATE_TIME);
		// The time must also validate, and its date-time value is handed to java.util.Date as
		// epoch milliseconds.
		if (!modified.isEmpty() && modified.validate())
			setLastModifiedDate(new Date(modified.getDateTime()));
	}

	public void notifyOfSentence() throws TLException {
	}

	public void notifyOfParagraph() throws TLException {
	}

	public void markParagraphBoundary(boolean isParagraph, NodeLocation location) throws TLException {
	}

	/**
	 * Every kind of semantic information is accepted; subclasses override this to filter.
	 */
	public boolean isOfInterest(SemanticInfo info) {
		return true;
	}
}
