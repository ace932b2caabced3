/*
 * Decorates a node-based sink by passing each event, name table lookup and notification unchanged
 * to a single target. A subclass overrides only the events it alters and calls super to keep
 * forwarding the rest. The target sits in a mutable field that target(...) can replace at any
 * point. Events after the swap go to the new sequence, and those already forwarded stay with the
 * old one. Nothing is buffered or copied, so the target receives the very node objects the caller
 * passed.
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
import com.drabenix.xml.types.UniqueId;

/**
 * A {@link NodeOutputSequence} forwarding every event to a target; decorators override the events
 * they change.
 */
public class DelegatingNodeOutputSequence implements NodeOutputSequence {

	/**
	 * Never checked for null; every forwarding method dereferences it, so a null target makes the
	 * first event throw NullPointerException.
	 */
	private NodeOutputSequence m_target;

	public DelegatingNodeOutputSequence(NodeOutputSequence target) {
		m_target = target;
	}

	/** Sets the sequence events are forwarded to. */
	public void target(NodeOutputSequence target) {
		// Swapping mid-document sends later events, including endDocument and setComplete, only to
		// the new target; the old one gets no completion from this class.
		m_target = target;
	}

	public NodeOutputSequence getTarget() {
		return m_target;
	}

	/**
	 * Decorators share the target's name table, so any name they look up comes from the table the
	 * target uses.
	 */
	public QNameTable getNameTable() {
		return m_target.getNameTable();
	}

	public void notify(Priority priority, TLException exception) throws TLException {
		m_target.notify(priority, exception);
	}

	/**
	 * Forwarded as a one-argument call rather than routed through the two-argument form, so a
	 * decorator that must see every document has to override both overloads.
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

	public void identifyNode(UniqueId id) throws TLException {
		m_target.identifyNode(id);
	}

	public void storeXMLDeclaration(XMLDeclarationMetaNode node) throws TLException {
		m_target.storeXMLDeclaration(node);
	}

	public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node) throws TLException {
		m_target.storeDocTypeDeclaration(node);
	}

	public void storeElement(ElementMetaNode node) throws TLException {
		m_target.storeElement(node);
	}

	public void storeNamespace(AttributeMetaNode node) throws TLException {
		m_target.storeNamespace(node);
	}

	public void storeAttribute(AttributeMetaNode node) throws TLException {
		m_target.storeAttribute(node);
	}

	public void storeText(TextMetaNode node) throws TLException {
		m_target.storeText(node);
	}

	public void storeCData(CDataMetaNode node) throws TLException {
		m_target.storeCData(node);
	}

	public void storeComment(CommentMetaNode node) throws TLException {
		m_target.storeComment(node);
	}

	public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException {
		m_target.storeWhiteSpace(node);
	}

	public void storePI(ProcessingInstructionMetaNode node) throws TLException {
		m_target.storePI(node);
	}

	public void storeBinary(BinaryMetaNode node) throws TLException {
		m_target.storeBinary(node);
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		m_target.storeTypedValue(value);
	}

	/**
	 * Completion reaches the target only through this call, so a decorator overriding setComplete
	 * must call super or the target is never completed.
	 */
	public void setComplete() throws TLException {
		m_target.setComplete();
	}
}
