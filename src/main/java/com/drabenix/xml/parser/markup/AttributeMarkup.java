package com.drabenix.xml.parser.markup;

import com.drabenix.util.CharArrayReference;

/**
 * Lexical detail of an attribute (or namespace declaration) as written: the white space before the
 * name and around {@code =}, and the quote character. Null white space means none.
 */
public class AttributeMarkup {

	private CharArrayReference m_whiteSpaceBeforeName;
	private CharArrayReference m_whiteSpaceBeforeEquals;
	private CharArrayReference m_whiteSpaceAfterEquals;
	private int m_quoteType = '"';

	public CharArrayReference getWhiteSpaceBeforeName() {
		return m_whiteSpaceBeforeName;
	}

	public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeName = whiteSpace;
	}

	public CharArrayReference getWhiteSpaceBeforeEquals() {
		return m_whiteSpaceBeforeEquals;
	}

	public void setWhiteSpaceBeforeEquals(CharArrayReference whiteSpace) {
		m_whiteSpaceBeforeEquals = whiteSpace;
	}

	public CharArrayReference getWhiteSpaceAfterEquals() {
		return m_whiteSpaceAfterEquals;
	}

	public void setWhiteSpaceAfterEquals(CharArrayReference whiteSpace) {
		m_whiteSpaceAfterEquals = whiteSpace;
	}

	/** The quote character ({@code '"'} or {@code '\''}). */
	public int getQuoteType() {
		return m_quoteType;
	}

	public void setQuoteType(int quoteType) {
		m_quoteType = quoteType;
	}
}
