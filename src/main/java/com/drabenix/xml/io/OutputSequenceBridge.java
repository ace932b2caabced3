/*
 * Turns each call of the parameter-style sequence interface into a call on a record-style sink:
 * the arguments are copied into one of ten meta node records owned by the bridge, and that record
 * is passed to the target. Document, identity, typed value, notification and completion calls pass
 * through unchanged. Each record is reused for every event of its kind, so the target has to read
 * a record during the call and not keep it, because the next event of that kind overwrites its
 * fields. Namespace and attribute events share one attribute record.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.nodes.AbstractCharacterMetaNode;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * Adapts a {@link NodeOutputSequence} to the {@link OutputSequence} interface: each event is copied
 * into a reused meta node record and passed on. A namespace declaration becomes an attribute record
 * named by its prefix ({@code xmlns} for the default namespace) whose value is the URI.
 */
public class OutputSequenceBridge implements OutputSequence {

	/**
	 * Receives every event; it is set in the constructor and never replaced.
	 */
	private final NodeOutputSequence m_target;
	/**
	 * One record per node kind, refilled on each event; a record handed to the target holds its
	 * values only until the next event of the same kind.
	 */
	private final ElementMetaNode m_element = new ElementMetaNode();
	private final AttributeMetaNode m_attribute = new AttributeMetaNode();
	private final TextMetaNode m_text = new TextMetaNode();
	private final CDataMetaNode m_cdata = new CDataMetaNode();
	private final CommentMetaNode m_comment = new CommentMetaNode();
	private final WhiteSpaceMetaNode m_whiteSpace = new WhiteSpaceMetaNode();
	private final ProcessingInstructionMetaNode m_pi = new ProcessingInstructionMetaNode();
	private final BinaryMetaNode m_binary = new BinaryMetaNode();
	private final XMLDeclarationMetaNode m_declaration = new XMLDeclarationMetaNode();
	private final DocTypeDeclarationMetaNode m_docType = new DocTypeDeclarationMetaNode();

	public OutputSequenceBridge(NodeOutputSequence target) {
		m_target = target;
	}

	public QNameTable getNameTable() {
		return m_target.getNameTable();
	}

	public void notify(Priority priority, TLException exception) throws TLException {
		m_target.notify(priority, exception);
	}

	public void storeDocument(CharArrayReference uri) throws TLException {
		m_target.storeDocument(uri);
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_target.storeDocument(uri, properties);
	}

	public void endDocument() throws TLException {
		m_target.endDocument();
	}

	public void identifyNode(UniqueId id) throws TLException {
		m_target.identifyNode(id);
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		m_declaration.setNodeId(nodeId);
		m_declaration.setVersionData(version);
		m_declaration.setEncodingData(encoding);
		m_declaration.setStandAloneData(standalone);
		m_target.storeXMLDeclaration(m_declaration);
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
		// The internal subset goes into the record's markup field, and the four white-space runs
		// come from the doc type markup; a null markup passes null for all four.
		m_docType.setNodeId(nodeId);
		m_docType.setName(name);
		m_docType.setExternalId(externalId);
		m_docType.setMarkup(subset);
		m_docType.setIsComplete(isComplete);
		m_docType.setWhiteSpaceBeforeName(markup == null ? null : markup.getWhiteSpaceBeforeName());
		m_docType.setWhiteSpaceBeforeExternalId(markup == null ? null : markup.getWhiteSpaceBeforeExternalId());
		m_docType.setWhiteSpaceBeforeMarkup(markup == null ? null : markup.getWhiteSpaceBeforeMarkup());
		m_docType.setWhiteSpaceBeforeClosingtag(markup == null ? null : markup.getWhiteSpaceBeforeClosingTag());
		m_target.storeDocTypeDeclaration(m_docType);
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		// All six fields are set on every call, so no value from an earlier element survives into
		// this one.
		m_element.setNodeId(nodeId);
		m_element.setPrefix(prefix);
		m_element.setQName(name);
		m_element.setDepth(depth);
		m_element.setTypeAnnotation(annotation);
		m_element.setIsNill(isNill);
		m_target.storeElement(m_element);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		// The namespace becomes an attribute with no namespace URI whose local name is the
		// declared prefix, or XML.XMLNS for a null or empty prefix, and whose prefix is XML.XMLNS;
		// for example a declaration of prefix a with URI u gives prefix XML.XMLNS, local name a
		// and value u.
		QName name = new QName(null, prefix == null || prefix.length() == 0 ? XML.XMLNS : prefix);
		m_target.storeNamespace(attribute(nodeId, XML.XMLNS, name, uri, depth, null, markup, isComplete));
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		m_target.storeAttribute(attribute(nodeId, prefix, name, value, depth, annotation, markup, isComplete));
	}

	/**
	 * Fills the shared attribute record; namespaces pass a null type annotation. The character
	 * fields are set through fill and then the name fields, so both kinds of event overwrite every
	 * field of the record.
	 */
	private AttributeMetaNode attribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) {
		fill(m_attribute, nodeId, value, depth, isComplete);
		m_attribute.setPrefix(prefix);
		m_attribute.setQName(name);
		m_attribute.setTypeAnnotation(annotation);
		m_attribute.setAttributeMarkup(markup);
		return m_attribute;
	}

	/**
	 * Sets the four fields every character record has and returns the same record, so a store call
	 * can fill and pass it in one expression.
	 */
	private static <N extends AbstractCharacterMetaNode> N fill(N node, int nodeId, CharArrayReference value,
		int depth, boolean isComplete) {
		node.setNodeId(nodeId);
		node.setValue(value);
		node.setDepth(depth);
		node.setIsComplete(isComplete);
		return node;
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeText(fill(m_text, nodeId, value, depth, isComplete));
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeCData(fill(m_cdata, nodeId, value, depth, isComplete));
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeComment(fill(m_comment, nodeId, value, depth, isComplete));
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		m_target.storeWhiteSpace(fill(m_whiteSpace, nodeId, value, depth, isComplete));
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		// The processing instruction record takes the common character fields plus the target and
		// the space between target and data.
		fill(m_pi, nodeId, value, depth, isComplete);
		m_pi.setTarget(target);
		m_pi.setWhiteSpace(whiteSpace);
		m_target.storePI(m_pi);
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
		int depth, boolean isComplete) throws TLException {
		// The record is given the caller's array together with offset and length; only that range
		// belongs to this event.
		m_binary.setNodeId(nodeId);
		m_binary.setContentType(contentType);
		m_binary.setValue(value);
		m_binary.setOffset(offset);
		m_binary.setLength(length);
		m_binary.setDepth(depth);
		m_binary.setIsComplete(isComplete);
		m_target.storeBinary(m_binary);
	}

	/**
	 * Atomic values have no record form and pass through as they are.
	 */
	public void storeTypedValue(TypedValue value) throws TLException {
		m_target.storeTypedValue(value);
	}

	public void setComplete() throws TLException {
		m_target.setComplete();
	}
}
