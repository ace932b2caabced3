package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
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
 * The record flavour of {@link OutputSequence} used by document writers and indexers: each node event
 * is a (reused, mutable) meta node record carrying node id, depth, name, value, markup and
 * completeness. The records are only valid during the call.
 */
public interface NodeOutputSequence {

	QNameTable getNameTable();

	void notify(Priority priority, TLException exception) throws TLException;

	/** Starts a document without properties. */
	default void storeDocument(CharArrayReference uri) throws TLException {
		storeDocument(uri, NullPropertyAccessor.getInstance());
	}

	void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/** Ends the current document; nothing by default. */
	default void endDocument() throws TLException {
	}

	/** Tells the identity of the node whose event follows; ignored by default. */
	default void identifyNode(UniqueId id) throws TLException {
	}

	void storeXMLDeclaration(XMLDeclarationMetaNode node) throws TLException;

	void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node) throws TLException;

	void storeElement(ElementMetaNode node) throws TLException;

	void storeNamespace(AttributeMetaNode node) throws TLException;

	void storeAttribute(AttributeMetaNode node) throws TLException;

	void storeText(TextMetaNode node) throws TLException;

	void storeCData(CDataMetaNode node) throws TLException;

	void storeComment(CommentMetaNode node) throws TLException;

	void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException;

	void storePI(ProcessingInstructionMetaNode node) throws TLException;

	void storeBinary(BinaryMetaNode node) throws TLException;

	void storeTypedValue(TypedValue value) throws TLException;

	void setComplete() throws TLException;
}
