/*
 * Holds a document type declaration as character references (name, external id and internal
 * subset), with its white space kept in a DocTypeMarkup that the record owns. The white-space
 * getters and setters forward to that markup object, so the record and its markup always agree.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.markup.DocTypeMarkup;

/**
 * Record of a document type declaration: root name, external id (as written, e.g.
 * {@code SYSTEM "a.dtd"}), internal subset, and the white space around them.
 */
public class DocTypeDeclarationMetaNode extends AbstractMetaNode {

	private CharArrayReference m_name;
	private CharArrayReference m_externalId;
	private CharArrayReference m_markup;
	/**
	 * Created with the record and never replaced, so the white-space accessors never meet a null
	 * markup object.
	 */
	private final DocTypeMarkup m_docTypeMarkup = new DocTypeMarkup();

	public CharArrayReference getName() {
		return m_name;
	}

	/**
	 * Each setter here keeps the caller's reference rather than a copy, and every value stays null
	 * until it is set.
	 */
	public void setName(CharArrayReference name) {
		m_name = name;
	}

	public CharArrayReference getExternalId() {
		return m_externalId;
	}

	public void setExternalId(CharArrayReference externalId) {
		m_externalId = externalId;
	}

	/** The internal subset without its brackets, or null. */
	public CharArrayReference getMarkup() {
		return m_markup;
	}

	public void setMarkup(CharArrayReference markup) {
		m_markup = markup;
	}

	public CharArrayReference getWhiteSpaceBeforeName() {
		return m_docTypeMarkup.getWhiteSpaceBeforeName();
	}

	public void setWhiteSpaceBeforeName(CharArrayReference whiteSpace) {
		m_docTypeMarkup.setWhiteSpaceBeforeName(whiteSpace);
	}

	public CharArrayReference getWhiteSpaceBeforeExternalId() {
		return m_docTypeMarkup.getWhiteSpaceBeforeExternalId();
	}

	public void setWhiteSpaceBeforeExternalId(CharArrayReference whiteSpace) {
		m_docTypeMarkup.setWhiteSpaceBeforeExternalId(whiteSpace);
	}

	public CharArrayReference getWhiteSpaceBeforeMarkup() {
		return m_docTypeMarkup.getWhiteSpaceBeforeMarkup();
	}

	public void setWhiteSpaceBeforeMarkup(CharArrayReference whiteSpace) {
		m_docTypeMarkup.setWhiteSpaceBeforeMarkup(whiteSpace);
	}

	public CharArrayReference getWhiteSpaceBeforeClosingtag() {
		return m_docTypeMarkup.getWhiteSpaceBeforeClosingTag();
	}

	public void setWhiteSpaceBeforeClosingtag(CharArrayReference whiteSpace) {
		m_docTypeMarkup.setWhiteSpaceBeforeClosingTag(whiteSpace);
	}
}
