package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * Push sink of a sequence of items: documents, nodes and atomic values, ended by {@link #setComplete()}.
 * Node events arrive in document order; each carries a node id (a running number within its sequence),
 * and a depth: a top-level item has depth 0, the attributes, namespaces and children of a node at depth
 * d have depth d + 1, and an element ends when an event of depth at most its own, a new document or the
 * end arrives. Character content may come in several parts, all but the last with {@code isComplete}
 * false. The {@code CharArrayReference} arguments are only valid during the call.
 */
public interface OutputSequence {

	/** The name table the sequence takes names from (may be null). */
	QNameTable getNameTable();

	/** Reports a problem found by the producer. */
	void notify(Priority priority, TLException exception) throws TLException;

	/** Starts a document item with URI {@code uri} (may be null). */
	void storeDocument(CharArrayReference uri) throws TLException;

	/** Starts a document item whose properties can be read from {@code properties}. */
	void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/** Ends the current document item. */
	void endDocument() throws TLException;

	/** Tells the identity of the node whose event follows. */
	void identifyNode(UniqueId id) throws TLException;

	/** The XML declaration of the current document ({@code encodingName}: the encoding actually read, may be null). */
	void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException;

	/**
	 * The document type declaration: root element name, external id as written (e.g.
	 * {@code SYSTEM "a.dtd"}, or null) and internal subset (without brackets, or null).
	 */
	void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException;

	/** Starts an element; {@code isNill}: the element is known to have no content. */
	void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
		boolean isNill) throws TLException;

	/**
	 * Starts an element together with its attributes: by default the element event, then
	 * {@code attributes.store(this, depth + 1)}.
	 */
	default void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, Attributes attributes, boolean isNill) throws TLException {
		storeElement(nodeId, prefix, name, depth, annotation, isNill);
		if (attributes != null)
			attributes.store(this, depth + 1);
	}

	/** A namespace declaration of the element at {@code depth - 1} (null prefix: the default namespace). */
	void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup,
		boolean isComplete) throws TLException;

	void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException;

	void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException;

	void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException;

	void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException;

	/** Ignorable white space between markup. */
	void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException;

	/** A processing instruction; {@code whiteSpace} is the space between target and data. */
	void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException;

	/** Binary (non-XML) content of type {@code contentType}. */
	void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
		boolean isComplete) throws TLException;

	/** An atomic value item (only valid during the call). */
	void storeTypedValue(TypedValue value) throws TLException;

	/** Ends the sequence. */
	void setComplete() throws TLException;
}
