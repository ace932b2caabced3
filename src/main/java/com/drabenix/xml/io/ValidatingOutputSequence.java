package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XML;
import com.drabenix.validation.DocumentValidator;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;

/**
 * A {@link NodeOutputSequence} decorator that checks each document against a validation document
 * (schema or DTD) while passing the events on; the first violation is thrown and stops the write.
 */
public class ValidatingOutputSequence extends DelegatingNodeOutputSequence {

	private final ValidationDocument m_validationDocument;
	private final UnsyncStringBuffer m_value = new UnsyncStringBuffer();
	private DocumentValidator m_validator;
	private boolean m_remapNames;

	/** @param runtime the query runtime (a parser context) of the write */
	public ValidatingOutputSequence(ParserContext runtime, ValidationDocument validationDocument,
		NodeOutputSequence target) {
		super(target);
		m_validationDocument = validationDocument;
	}

	/**
	 * Whether names are taken from the validation document's name table. All name tables share one
	 * registry of names, so the names passed on are the same either way.
	 */
	public void remapNames(boolean remap) {
		m_remapNames = remap;
	}

	private DocumentValidator validator() {
		if (m_validator == null)
			m_validator = m_validationDocument.newValidator();
		return m_validator;
	}

	private void endValidation() throws TLException {
		if (m_validator != null) {
			DocumentValidator validator = m_validator;
			m_validator = null;
			validator.endDocument();
		}
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		endValidation();
		super.storeDocument(uri, properties);
	}

	public void endDocument() throws TLException {
		endValidation();
		super.endDocument();
	}

	public void storeElement(ElementMetaNode node) throws TLException {
		QName name = node.getQName();
		validator().startElement(node.getDepth(), name.getNamespaceURI(), name.getLocalName(), node.getPrefix());
		super.storeElement(node);
	}

	public void storeNamespace(AttributeMetaNode node) throws TLException {
		CharArrayReference local = node.getQName().getLocalName();
		validator().namespace(XML.XMLNS.equals(local) ? null : local, node.getValue());
		super.storeNamespace(node);
	}

	public void storeAttribute(AttributeMetaNode node) throws TLException {
		m_value.append(node.getValue());
		if (node.isComplete()) {
			QName name = node.getQName();
			validator().attribute(name.getNamespaceURI(), name.getLocalName(), node.getPrefix(), m_value);
			m_value.clear();
		}
		super.storeAttribute(node);
	}

	public void storeText(TextMetaNode node) throws TLException {
		validator().text(node.getDepth(), node.getValue());
		super.storeText(node);
	}

	public void storeCData(CDataMetaNode node) throws TLException {
		validator().text(node.getDepth(), node.getValue());
		super.storeCData(node);
	}

	public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException {
		validator().text(node.getDepth(), node.getValue());
		super.storeWhiteSpace(node);
	}

	public void setComplete() throws TLException {
		endValidation();
		super.setComplete();
	}
}
