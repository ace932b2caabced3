package com.drabenix.xml.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * Lexical detail of a document type declaration as written: the white space before the name, the
 * external id, the internal subset and the closing {@code >}. Null white space means a single space
 * where one is needed and none elsewhere.
 */
public class DocTypeMarkup {

	private CharArrayReference m_whiteSpaceBeforeName;
	private CharArrayReference m_whiteSpaceBeforeExternalId;
	private CharArrayReference m_whiteSpaceBeforeMarkup;
	private CharArrayReference m_whiteSpaceBeforeClosingTag;

	public CharArrayReference getWhiteSpaceBeforeName() {
		return m_whiteSpaceBeforeName;
	}

	public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeName = whiteSpace;
	}

	public CharArrayReference getWhiteSpaceBeforeExternalId() {
		return m_whiteSpaceBeforeExternalId;
	}

	public void setWhiteSpaceBeforeExternalId(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeExternalId = whiteSpace;
	}

	public CharArrayReference getWhiteSpaceBeforeMarkup() {
		return m_whiteSpaceBeforeMarkup;
	}

	public void setWhiteSpaceBeforeMarkup(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeMarkup = whiteSpace;
	}

	public CharArrayReference getWhiteSpaceBeforeClosingTag() {
		return m_whiteSpaceBeforeClosingTag;
	}

	public void setWhiteSpaceBeforeClosingTag(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeClosingTag = whiteSpace;
	}
}
