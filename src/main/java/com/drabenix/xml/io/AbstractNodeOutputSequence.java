/*
 * Gives a node-based event sink whose methods all do nothing, so a subclass overrides only the
 * node kinds it consumes and the rest are dropped. The name table is null and notifications are
 * discarded instead of being raised. The only method with behaviour is the one-argument
 * storeDocument, which passes its call on to the two-argument form. A subclass that handles
 * documents therefore needs to override only that form.
 */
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

/**
 * A {@link NodeOutputSequence} that ignores every event and has no name table; subclasses take the
 * events they need.
 */
public abstract class AbstractNodeOutputSequence implements NodeOutputSequence {

	/**
	 * Null means this sink offers no name table, so callers must cope with a null result.
	 */
	public QNameTable getNameTable() {
		return null;
	}

	public void notify(Priority priority, TLException exception) throws TLException {
	}

	/**
	 * Passes the accessor from NullPropertyAccessor.getInstance(), so an override of the
	 * two-argument form also receives documents announced by uri alone, with a non-null properties
	 * argument.
	 */
	public void storeDocument(CharArrayReference uri) throws TLException {
		storeDocument(uri, NullPropertyAccessor.getInstance());
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	public void endDocument() throws TLException {
	}

	public void storeXMLDeclaration(XMLDeclarationMetaNode node) throws TLException {
	}

	public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node) throws TLException {
	}

	public void storeElement(ElementMetaNode node) throws TLException {
	}

	public void storeNamespace(AttributeMetaNode node) throws TLException {
	}

	public void storeAttribute(AttributeMetaNode node) throws TLException {
	}

	public void storeText(TextMetaNode node) throws TLException {
	}

	public void storeCData(CDataMetaNode node) throws TLException {
	}

	public void storeComment(CommentMetaNode node) throws TLException {
	}

	public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException {
	}

	public void storePI(ProcessingInstructionMetaNode node) throws TLException {
	}

	public void storeBinary(BinaryMetaNode node) throws TLException {
	}

	public void storeTypedValue(TypedValue value) throws TLException {
	}

	/**
	 * A no-op, so a subclass that must finish or flush its output at the end has to override this.
	 */
	public void setComplete() throws TLException {
	}
}
