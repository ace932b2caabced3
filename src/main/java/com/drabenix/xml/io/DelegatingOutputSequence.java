/*
 * Forwards each primitive-argument event, name table query and notification to one target
 * sequence, passing every argument through unchanged. A decorator subclass overrides just the
 * calls it changes and delegates the rest with super. The target field is mutable: the constructor
 * may receive null and target(...) can set or swap it later. Any event that arrives while the
 * target is null fails with NullPointerException. Arguments are passed by reference rather than
 * copied, so a change a decorator makes to a CharArrayReference, array or annotation before
 * forwarding is also seen by the caller.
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
 * An {@link OutputSequence} forwarding every event to a target sequence; decorators override the
 * events they change.
 */
public class DelegatingOutputSequence implements OutputSequence {

	private OutputSequence m_target;

	/** Forwards to {@code target} (may be set later with {@link #target(OutputSequence)}). */
	public DelegatingOutputSequence(OutputSequence target) {
		m_target = target;
	}

	/** Sets the sequence events are forwarded to. */
	public void target(OutputSequence target) {
		// After a swap, later events, including endDocument and setComplete, reach only the new
		// target; nothing here completes or closes the old one.
		m_target = target;
	}

	public OutputSequence getTarget() {
		return m_target;
	}

	/**
	 * Decorators share the target's name table, so names they resolve match the ones the target
	 * uses.
	 */
	public QNameTable getNameTable() {
		return m_target.getNameTable();
	}

	public void notify(Priority priority, TLException exception) throws TLException {
		m_target.notify(priority, exception);
	}

	/**
	 * Forwarded unchanged rather than through the two-argument form, so a decorator that overrides
	 * only storeDocument(uri, properties) misses documents announced with a uri alone.
	 */
	public void storeDocument(CharArrayReference uri) throws TLException {
		m_target.storeDocument(uri);
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_target.storeDocument(uri, properties);
	}

	public void endDocument() throws TLException {
		m_target.endDocument();
	}

	/**
	 * Node identities pass straight through, so a decorator that drops or reorders events must
	 * handle identifyNode in the same way to keep ids matched to the right nodes.
	 */
	public void identifyNode(UniqueId id) throws TLException {
		m_target.identifyNode(id);
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		m_target.storeXMLDeclaration(nodeId, version, encoding, standalone, encodingName);
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
		m_target.storeDocTypeDeclaration(nodeId, name, externalId, subset, markup, isComplete);
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		m_target.storeElement(nodeId, prefix, name, depth, annotation, isNill);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		m_target.storeNamespace(nodeId, prefix, uri, depth, markup, isComplete);
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		// Passes isComplete through as given, so each call may carry only part of a value; a
		// decorator that edits values sees every call on its own and gets no joined value from
		// this class.
		m_target.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, isComplete);
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeText(nodeId, value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeCData(nodeId, value, depth, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_target.storeComment(nodeId, value, depth, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		m_target.storeWhiteSpace(nodeId, value, depth, isComplete);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		m_target.storePI(nodeId, target, value, depth, whiteSpace, isComplete);
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
		int depth, boolean isComplete) throws TLException {
		// Forwards offset and length instead of slicing the array, so the target itself reads
		// length bytes of value starting at offset; a decorator that substitutes bytes must adjust
		// all three arguments together.
		m_target.storeBinary(nodeId, contentType, value, offset, length, depth, isComplete);
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		m_target.storeTypedValue(value);
	}

	public void setComplete() throws TLException {
		// Completion reaches only the current target, so a decorator overriding this must call
		// super or the target is never completed.
		m_target.setComplete();
	}
}
