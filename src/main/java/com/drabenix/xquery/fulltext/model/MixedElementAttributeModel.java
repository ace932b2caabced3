package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.NullFTConsumer;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.fulltext.io.SteppedTextIterator;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticConsumer;
import com.drabenix.xquery.semantic.SemanticModel;

/**
 * The default full-text model: the text of elements (text and CDATA) is one stream of words, an
 * element start ends a word, and the elements whose name ids are in the set end a paragraph;
 * each attribute value is words of its own, fed to the attribute iterator.
 */
public class MixedElementAttributeModel extends AbstractOutputSequence implements FullTextModel {
	private final BitVector m_paragraphElements;
	private FTConsumer m_elements = NullFTConsumer.getInstance();
	private SteppedTextIterator m_attributes;

	public MixedElementAttributeModel(BitVector paragraphElements) {
		m_paragraphElements = paragraphElements;
	}

	/** Element text goes to the first iterator, attribute values to the second. */
	public void initialize(QueryRuntime runtime, SteppedTextIterator elements, SteppedTextIterator attributes) {
		m_elements = elements;
		m_attributes = attributes;
	}

	/** The words of the attribute values. */
	public WordIterator getAttributeWordIterator() {
		return m_attributes;
	}

	public void initialize(QueryRuntime runtime, SemanticConsumer consumer) {
		m_elements = NullFTConsumer.getInstance();
	}

	public void initialize(QueryRuntime runtime, FTConsumer consumer) {
		m_elements = consumer;
	}

	public void refresh() {
	}

	public boolean isCompatibleWith(Class<? extends SemanticModel> kind) {
		return false;
	}

	public boolean isMoreDataRequired() {
		return false;
	}

	public boolean hasQualityInformation() {
		return false;
	}

	public void usingQualityInformation() {
	}

	public boolean hasLocationInfo() {
		return false;
	}

	public NodeLocation getLocationInfo() {
		return null;
	}

	@Override
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_elements.markParagraphBoundary(true, null);
	}

	@Override
	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
		boolean isNill) throws TLException {
		if (m_paragraphElements != null && name != null && m_paragraphElements.test(name.getUniqueId()))
			m_elements.markParagraphBoundary(true, null);
		else
			m_elements.markWordBoundary();
	}

	@Override
	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		if (m_attributes == null)
			return;
		m_attributes.assign(value, FTQualityModel.Type.RAW_TEXT);
		if (isComplete)
			m_attributes.markWordBoundary();
	}

	@Override
	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_elements.assign(value, FTQualityModel.Type.RAW_TEXT);
	}

	@Override
	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_elements.assign(value, FTQualityModel.Type.RAW_TEXT);
	}

	/** The last word of the document is complete. */
	@Override
	public void setComplete() throws TLException {
		m_elements.markWordBoundary();
	}
}
