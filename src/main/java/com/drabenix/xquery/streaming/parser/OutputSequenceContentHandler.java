package com.drabenix.xquery.streaming.parser;

import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xquery.QueryRuntime;

import org.xml.sax.SAXException;

/**
 * Writes SAX events (a marshalled object, for instance) into an OutputSequence: as a document, or
 * as a fragment (its nodes only); white space between elements can be left out.
 */
public class OutputSequenceContentHandler extends OutputSequenceDocumentHandler {
	private final boolean m_fragment;
	private final boolean m_ignoreWhiteSpace;

	/**
	 * @param fragment the SAX document gives no document node, only its nodes
	 * @param ignoreWhiteSpace white-space-only text is left out
	 */
	public OutputSequenceContentHandler(QueryRuntime runtime, OutputSequence output, boolean fragment, boolean ignoreWhiteSpace) {
		super(output);
		m_fragment = fragment;
		m_ignoreWhiteSpace = ignoreWhiteSpace;
	}

	@Override
	public void startDocument() throws SAXException {
		if (!m_fragment)
			super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		if (m_fragment)
			flushText();
		else
			super.endDocument();
	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		if (m_ignoreWhiteSpace && new String(chars, start, length).trim().isEmpty())
			return;
		super.characters(chars, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
		if (!m_ignoreWhiteSpace)
			super.ignorableWhitespace(chars, start, length);
	}
}
