/*
 * Forwards every FullTextListener and SemanticConsumer call unchanged to the listener given at
 * construction, returning its results. A subclass overrides only the calls it wants to watch or
 * alter, and calls super to keep them flowing to the wrapped listener.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticInfo;

import java.util.Date;

/**
 * A FullTextListener forwarding everything to another; subclasses watch or change some calls.
 */
public class DelegatingFullTextListener implements FullTextListener {
	/**
	 * Every call goes to this listener; it is fixed for the life of this object.
	 */
	private final FullTextListener m_wrapped;

	/**
	 * wrapped must be non-null, since every method dereferences it without a check.
	 */
	public DelegatingFullTextListener(FullTextListener wrapped) {
		m_wrapped = wrapped;
	}

	/**
	 * The three-argument form is forwarded whole rather than split into the one-argument overload,
	 * so the wrapped listener decides how to read the properties.
	 */
	public void beginDocument(QueryRuntime runtime, CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_wrapped.beginDocument(runtime, uri, properties);
	}

	public void beginDocument(CharArrayReference id) throws TLException { m_wrapped.beginDocument(id); }
	public void endDocument() throws TLException { m_wrapped.endDocument(); }
	public void notifyOfWord(int position, Word word) throws TLException { m_wrapped.notifyOfWord(position, word); }
	public void notifyOfSentence() throws TLException { m_wrapped.notifyOfSentence(); }
	public void notifyOfParagraph() throws TLException { m_wrapped.notifyOfParagraph(); }

	public void markParagraphBoundary(boolean isParagraph, NodeLocation location) throws TLException {
		m_wrapped.markParagraphBoundary(isParagraph, location);
	}

	public void setTitle(CharArrayReference title) { m_wrapped.setTitle(title); }
	public void setFileType(CharArrayReference fileType) { m_wrapped.setFileType(fileType); }
	public void setDomain(CharArrayReference domain) { m_wrapped.setDomain(domain); }
	public void setLastModifiedDate(Date lastModifiedDate) { m_wrapped.setLastModifiedDate(lastModifiedDate); }
	/**
	 * The wrapped listener's interest is passed through, so wrapping neither widens nor narrows
	 * what is accepted.
	 */
	public boolean isOfInterest(SemanticInfo info) { return m_wrapped.isOfInterest(info); }
	public void onSemanticInfo(SemanticInfo info, Object value) throws TLException { m_wrapped.onSemanticInfo(info, value); }
}
