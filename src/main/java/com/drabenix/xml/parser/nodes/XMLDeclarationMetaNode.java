/*
 * A plain holder with no logic: each setter stores its argument as given, without checks, and each
 * getter returns it. The three values and three quotes are independent of one another.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * Record of an XML declaration: version, encoding and standalone values (null when absent) and
 * their quote characters.
 */
public class XMLDeclarationMetaNode extends AbstractMetaNode {

	private CharArrayReference m_version;
	private CharArrayReference m_encoding;
	private CharArrayReference m_standAlone;
	/**
	 * Quotes default to the double quote, so a declaration whose quotes were never set reports '"'
	 * for all three.
	 */
	private int m_versionQuote = '"';
	private int m_encodingQuote = '"';
	private int m_standAloneQuote = '"';

	public CharArrayReference getVersionData() {
		return m_version;
	}

	public void setVersionData(CharArrayReference version) {
		m_version = version;
	}

	public CharArrayReference getEncodingData() {
		return m_encoding;
	}

	public void setEncodingData(CharArrayReference encoding) {
		m_encoding = encoding;
	}

	public CharArrayReference getStandAloneData() {
		return m_standAlone;
	}

	public void setStandAloneData(CharArrayReference standAlone) {
		m_standAlone = standAlone;
	}

	public int getVersionQuoteType() {
		return m_versionQuote;
	}

	/**
	 * The quote is an int char code (e.g. '\'' is 39), and nothing here limits it to the two quote
	 * characters.
	 */
	public void setVersionQuoteType(int quote) {
		m_versionQuote = quote;
	}

	public int getEncodingQuoteType() {
		return m_encodingQuote;
	}

	public void setEncodingQuoteType(int quote) {
		m_encodingQuote = quote;
	}

	public int getStandAloneQuoteType() {
		return m_standAloneQuote;
	}

	public void setStandAloneQuoteType(int quote) {
		m_standAloneQuote = quote;
	}
}
