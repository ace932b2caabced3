package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * Record of an attribute or a namespace declaration (its local name is the declared prefix, or
 * {@code xmlns} for the default namespace; its value the namespace URI), with its markup.
 */
public class AttributeMetaNode extends AbstractCharacterMetaNode {

	private CharArrayReference m_prefix;
	private QName m_name;
	private final AttributeMarkup m_markup = new AttributeMarkup();

	public CharArrayReference getPrefix() {
		return m_prefix;
	}

	public void setPrefix(CharArrayReference prefix) {
		m_prefix = prefix;
	}

	public QName getQName() {
		return m_name;
	}

	public void setQName(QName name) {
		m_name = name;
	}

	/** The markup (white space, quote) of the attribute; changes with the setters below. */
	public AttributeMarkup getAttributeMarkup() {
		return m_markup;
	}

	public int getQuoteType() {
		return m_markup.getQuoteType();
	}

	public void setQuoteType(int quoteType) {
		m_markup.setQuoteType(quoteType);
	}

	public CharArrayReference getWhiteSpaceBeforeName() {
		return m_markup.getWhiteSpaceBeforeName();
	}

	public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
		m_markup.setWhiteSpaceBeforeName(whiteSpace);
	}

	public CharArrayReference getWhiteSpaceBeforeEquals() {
		return m_markup.getWhiteSpaceBeforeEquals();
	}

	public void setWhiteSpaceBeforeEquals(CharArrayReference whiteSpace) {
		m_markup.setWhiteSpaceBeforeEquals(whiteSpace);
	}

	public CharArrayReference getWhiteSpaceAfterEquals() {
		return m_markup.getWhiteSpaceAfterEquals();
	}

	public void setWhiteSpaceAfterEquals(CharArrayReference whiteSpace) {
		m_markup.setWhiteSpaceAfterEquals(whiteSpace);
	}

	/** Copies the markup of {@code markup} (null: the defaults). */
	public void setAttributeMarkup(AttributeMarkup markup) {
		setWhiteSpaceBeforeName(markup == null ? null : markup.getWhiteSpaceBeforeName());
		setWhiteSpaceBeforeEquals(markup == null ? null : markup.getWhiteSpaceBeforeEquals());
		setWhiteSpaceAfterEquals(markup == null ? null : markup.getWhiteSpaceAfterEquals());
		setQuoteType(markup == null ? '"' : markup.getQuoteType());
	}
}
