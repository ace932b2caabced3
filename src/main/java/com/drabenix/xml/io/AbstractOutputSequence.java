/*
 * Gives the primitive-argument event sink a no-op body for every event, so a subclass overrides
 * only the calls it needs and silently drops the rest. Notifications, node identities, typed
 * values and completion are all discarded by default, and the name table is null. The one-argument
 * storeDocument passes its call on to the two-argument form. That form is therefore the single
 * entry point a subclass overrides to see every document.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

/**
 * An {@link OutputSequence} that ignores every event and has no name table; subclasses take the
 * events they need.
 */
public abstract class AbstractOutputSequence implements OutputSequence {

	public QNameTable getNameTable() {
		return null;
	}

	public void notify(Priority priority, TLException exception) throws TLException {
	}

	/**
	 * Supplies NullPropertyAccessor.getInstance() instead of null, so an override of the
	 * two-argument form needs no null check for properties and still sees documents announced by
	 * uri alone.
	 */
	public void storeDocument(CharArrayReference uri) throws TLException {
		storeDocument(uri, NullPropertyAccessor.getInstance());
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
	}

	/**
	 * Also a no-op, so a subclass that collects events must override this to learn that a document
	 * has ended.
	 */
	public void endDocument() throws TLException {
	}

	public void identifyNode(UniqueId id) throws TLException {
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
	}

	/**
	 * The offset and length arguments select the slice of value that belongs to this event; an
	 * override must read only that range, not the whole array.
	 */
	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
		int depth, boolean isComplete) throws TLException {
	}

	public void storeTypedValue(TypedValue value) throws TLException {
	}

	/**
	 * A no-op, so a subclass that has to finish or flush its output at the end must override this.
	 */
	public void setComplete() throws TLException {
	}
}
