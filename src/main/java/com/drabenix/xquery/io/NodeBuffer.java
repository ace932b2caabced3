/*
 * Records OutputSequence events in one flat list of Event objects and cuts that list into items by
 * remembering the index at which each item starts; an item is the run of events from its start up
 * to the next item's start. add decides whether an implicit document must be opened first
 * (DOCUMENTS and ONE_DOCUMENT modes) and whether the event begins a new item. It relies on the
 * shared flags m_inDocument and m_implicitDocument, which storeDocument, endDocument,
 * storeTypedValue and setComplete also change. The inner Sequence reads items by index and replays
 * their events through replay, either a whole item at once (store) or one event per call
 * (getIterator).
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.dynamic.PropertySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Records OutputSequence events and reads them back as an InputSequence of items (newSequence):
 * a document item runs from storeDocument to endDocument (or the next document or value), a node
 * item is a top-level node with its subtree, a value item one storeTypedValue. Every character
 * value and a document's properties are copied, so the producer may reuse its buffers. In
 * DOCUMENTS mode each top-level node outside a document becomes a document of its own; in
 * ONE_DOCUMENT mode everything is one document.
 */
public class NodeBuffer extends AbstractOutputSequence {
	/**
	 * Internal kinds for events that have no NodeKind; add treats kind >= 0 as a node event, so
	 * these are negative and never open an implicit document.
	 */
	private static final int DOCUMENT = -1;
	private static final int VALUE = -2;
	private static final int XML_DECLARATION = -3;

	/** Modes: items as produced, top-level nodes as documents, all in one document. */
	public static final int RAW = 0;
	public static final int DOCUMENTS = 1;
	public static final int ONE_DOCUMENT = 2;

	/** One recorded event. */
	private static final class Event {
		/**
		 * Fields are used per kind: m_extra holds declaration parts (XML declaration, doctype name
		 * and ids, PI whitespace), m_complete carries isNill for elements and isComplete
		 * otherwise, m_bytes is set only for binary and m_typedValue only for values.
		 */
		final int m_kind;
		int m_nodeId;
		/**
		 * Depth as the producer gave it; documents are recorded at -1 and declarations and values
		 * at 0, and replay adds the base only to the depth of node calls.
		 */
		int m_depth;
		CharArrayReference m_prefix;
		QName m_name;
		CharArrayReference m_value;
		CharArrayReference[] m_extra;
		Object m_annotation;
		Object m_markup;
		boolean m_complete;
		byte[] m_bytes;
		TypedValue m_typedValue;
		PropertyAccessor m_properties;

		Event(int kind, int nodeId, int depth) {
			m_kind = kind;
			m_nodeId = nodeId;
			m_depth = depth;
		}
	}

	private final List<Event> m_events = new ArrayList<Event>();
	/** Index of the first event of each item. */
	private final List<Integer> m_items = new ArrayList<Integer>();
	private final int m_mode;
	/**
	 * Whether events currently join an open document instead of starting items; it is cleared by
	 * endDocument (except in ONE_DOCUMENT mode), by a value and by setComplete.
	 */
	private boolean m_inDocument;
	/** The open document was started here, not by the producer. */
	private boolean m_implicitDocument;
	private boolean m_complete;

	public NodeBuffer() {
		this(RAW);
	}

	public NodeBuffer(int mode) {
		m_mode = mode;
	}

	private static CharArrayReference copy(CharArrayReference value) {
		return value == null ? null : new CharString(value);
	}

	/**
	 * Example in DOCUMENTS mode with two depth-0 elements and no storeDocument: the first opens an
	 * implicit DOCUMENT at index 0 (item 0) and is stored at index 1. The second sees an implicit
	 * document open, so it opens another at index 2 (item 1). In ONE_DOCUMENT mode the second
	 * joins the first, and in RAW mode no document is made. The nested add passes the negative
	 * DOCUMENT kind, so it cannot recurse.
	 */
	private Event add(int kind, int nodeId, int depth) {
		if (kind >= 0 && depth <= 0 && m_mode != RAW && (!m_inDocument || (m_implicitDocument && m_mode == DOCUMENTS))) {
			add(DOCUMENT, 0, -1);
			m_inDocument = m_implicitDocument = true;
		}
		final Event event = new Event(kind, nodeId, depth);
		// Outside a document, a top-level event (depth <= 0) starts an item, and so does the very
		// first event at any depth; e.g. in RAW mode, element at depth 0, text at depth 1, element
		// at depth 0 start items at indexes 0 and 2.
		if (kind == DOCUMENT || kind == VALUE || (!m_inDocument && (depth <= 0 || m_items.isEmpty())))
			m_items.add(Integer.valueOf(m_events.size()));
		// A value closes any open document, so the next top-level node starts a fresh item or
		// implicit document.
		if (kind == VALUE)
			m_inDocument = false;
		m_events.add(event);
		return event;
	}

	@Override
	public void storeDocument(CharArrayReference uri) throws TLException {
		storeDocument(uri, null);
	}

	@Override
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		// While a document is open in ONE_DOCUMENT mode, a further document start is dropped with
		// its URI and properties, and its content joins the open document.
		if (m_mode == ONE_DOCUMENT && m_inDocument)
			return;
		final Event event = add(DOCUMENT, 0, -1);
		// This document is explicit, so DOCUMENTS mode will not split its top-level nodes into
		// further documents.
		m_implicitDocument = false;
		event.m_value = copy(uri);
		// copied too: the producer's accessor (a native sequence) reads only its current document
		event.m_properties = properties == null ? null : new PropertySnapshot(properties);
		m_inDocument = true;
	}

	@Override
	public void endDocument() throws TLException {
		// No end event is recorded; store emits endDocument after a document item. In ONE_DOCUMENT
		// mode the document stays open, so later nodes still join it.
		if (m_mode != ONE_DOCUMENT)
			m_inDocument = false;
	}

	@Override
	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		// The negative kind opens no implicit document, so outside a document this declaration
		// starts an item of its own in every mode.
		add(XML_DECLARATION, nodeId, 0).m_extra = new CharArrayReference[] { copy(version), copy(encoding), copy(standalone), copy(encodingName) };
	}

	@Override
	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, DocTypeMarkup markup, boolean isComplete) throws TLException {
		final Event event = add(NodeKind.DOCUMENT_TYPE, nodeId, 0);
		event.m_extra = new CharArrayReference[] { copy(name), copy(publicId), copy(systemId) };
		event.m_markup = markup;
		event.m_complete = isComplete;
	}

	@Override
	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
		boolean isNill) throws TLException {
		final Event event = add(NodeKind.ELEMENT, nodeId, depth);
		event.m_prefix = copy(prefix);
		event.m_name = name;
		event.m_annotation = annotation;
		event.m_complete = isNill;
	}

	@Override
	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		final Event event = add(NodeKind.NAMESPACE, nodeId, depth);
		event.m_prefix = copy(prefix);
		event.m_value = copy(uri);
		event.m_markup = markup;
		event.m_complete = isComplete;
	}

	@Override
	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		final Event event = add(NodeKind.ATTRIBUTE, nodeId, depth);
		event.m_prefix = copy(prefix);
		event.m_name = name;
		event.m_value = copy(value);
		event.m_annotation = annotation;
		event.m_markup = markup;
		event.m_complete = isComplete;
	}

	private void character(int kind, int nodeId, CharArrayReference value, int depth, boolean isComplete) {
		final Event event = add(kind, nodeId, depth);
		event.m_value = copy(value);
		event.m_complete = isComplete;
	}

	@Override
	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		character(NodeKind.TEXT, nodeId, value, depth, isComplete);
	}

	@Override
	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		character(NodeKind.CDATA, nodeId, value, depth, isComplete);
	}

	@Override
	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		character(NodeKind.COMMENT, nodeId, value, depth, isComplete);
	}

	@Override
	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		character(NodeKind.WHITESPACE, nodeId, value, depth, isComplete);
	}

	@Override
	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		final Event event = add(NodeKind.PROCESSING_INSTRUCTION, nodeId, depth);
		// The target is kept as a QName with no namespace so that getNodeName can report it;
		// replay passes back its local name.
		event.m_name = new QName(null, target);
		event.m_value = copy(value);
		event.m_extra = new CharArrayReference[] { copy(whiteSpace) };
		event.m_complete = isComplete;
	}

	@Override
	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
		boolean isComplete) throws TLException {
		final Event event = add(NodeKind.BINARY, nodeId, depth);
		event.m_value = copy(contentType);
		final byte[] bytes = new byte[length];
		System.arraycopy(value, offset, bytes, 0, length);
		event.m_bytes = bytes;
		event.m_complete = isComplete;
	}

	@Override
	public void storeTypedValue(TypedValue value) throws TLException {
		add(VALUE, 0, 0).m_typedValue = value.copyValue(false);
	}

	@Override
	public void setComplete() throws TLException {
		m_complete = true;
		m_inDocument = false;
	}

	/** Whether setComplete was called. */
	public boolean isComplete() {
		return m_complete;
	}

	public int getItemCount() {
		return m_items.size();
	}

	/** Replays item i into the output, node depths shifted by baseDepth. */
	public void store(int item, OutputSequence output, int baseDepth) throws TLException {
		final int start = m_items.get(item).intValue();
		final int end = item + 1 < m_items.size() ? m_items.get(item + 1).intValue() : m_events.size();
		for (int i = start; i < end; i++)
			replay(m_events.get(i), output, baseDepth);
		if (m_events.get(start).m_kind == DOCUMENT)
			output.endDocument();
	}

	private static void replay(Event e, OutputSequence out, int base) throws TLException {
		final int depth = e.m_depth + base;
		switch (e.m_kind) {
			case DOCUMENT: out.storeDocument(e.m_value, e.m_properties); break;
			case VALUE: out.storeTypedValue(e.m_typedValue); break;
			case XML_DECLARATION: out.storeXMLDeclaration(e.m_nodeId, e.m_extra[0], e.m_extra[1], e.m_extra[2], e.m_extra[3]); break;
			case NodeKind.DOCUMENT_TYPE:
				out.storeDocTypeDeclaration(e.m_nodeId, e.m_extra[0], e.m_extra[1], e.m_extra[2], (DocTypeMarkup)e.m_markup, e.m_complete);
				break;
			case NodeKind.ELEMENT:
				out.storeElement(e.m_nodeId, e.m_prefix, e.m_name, depth, (ElementAnnotation)e.m_annotation, e.m_complete);
				break;
			case NodeKind.NAMESPACE: out.storeNamespace(e.m_nodeId, e.m_prefix, e.m_value, depth, (AttributeMarkup)e.m_markup, e.m_complete); break;
			case NodeKind.ATTRIBUTE:
				out.storeAttribute(e.m_nodeId, e.m_prefix, e.m_name, e.m_value, depth, (TypeAnnotation)e.m_annotation,
					(AttributeMarkup)e.m_markup, e.m_complete);
				break;
			case NodeKind.TEXT: out.storeText(e.m_nodeId, e.m_value, depth, e.m_complete); break;
			case NodeKind.CDATA: out.storeCData(e.m_nodeId, e.m_value, depth, e.m_complete); break;
			case NodeKind.COMMENT: out.storeComment(e.m_nodeId, e.m_value, depth, e.m_complete); break;
			case NodeKind.WHITESPACE: out.storeWhiteSpace(e.m_nodeId, e.m_value, depth, e.m_complete); break;
			case NodeKind.PROCESSING_INSTRUCTION: out.storePI(e.m_nodeId, e.m_name.getLocalName(), e.m_value, depth, e.m_extra[0], e.m_complete); break;
			// BINARY is the only kind given to add without a case above, so binary events land
			// here.
			default: out.storeBinary(e.m_nodeId, e.m_value, e.m_bytes, 0, e.m_bytes.length, depth, e.m_complete); break;
		}
	}

	/** A new InputSequence over the recorded items. */
	public InputSequence newSequence() {
		return new Sequence();
	}

	/** The items of the buffer. */
	private final class Sequence extends AbstractInputSequence {
		/** The current item, or the one before the item next() moves onto. */
		private int m_position = -1;
		/** Whether next() moved onto m_position (not set while before the first or a targeted item). */
		private boolean m_positioned;

		/**
		 * The head event of the current item; callers check m_position >= 0 first, because index
		 * -1 would make List.get throw.
		 */
		private Event first() {
			return m_events.get(m_items.get(m_position).intValue());
		}

		@Override
		public boolean hasNext() { return m_position + 1 < m_items.size(); }

		@Override
		public boolean next() {
			if (!hasNext())
				return false;
			// With 3 items, successive calls move m_position from -1 to 0, 1 and 2; a fourth call
			// returns false and leaves it at 2, so the last item stays readable.
			m_position++;
			m_positioned = true;
			return true;
		}

		@Override
		public boolean isEmpty() { return m_items.isEmpty(); }

		@Override
		public void reset() {
			m_position = -1;
			m_positioned = false;
		}

		@Override
		protected boolean isPositioned() { return m_positioned; }

		@Override
		public boolean isAtomic() { return m_position >= 0 && first().m_kind == VALUE; }

		private int kind() {
			final int kind = first().m_kind;
			// Maps the internal document and declaration kinds to their NodeKind values for
			// ItemTypeFactory; values never reach here because getItemType checks isAtomic first.
			return kind == DOCUMENT ? NodeKind.DOCUMENT : kind == XML_DECLARATION ? NodeKind.XML_DECLARATION : kind;
		}

		@Override
		public ItemType getItemType() throws TLException {
			if (m_position < 0)
				return null;
			return isAtomic() ? super.getItemType() : ItemTypeFactory.getItemType(kind(), 0, first().m_name);
		}

		/** The value of an atomic item; the string value (untyped) of a node. */
		@Override
		public TypedValue getTypedValue() throws TLException {
			if (m_position < 0)
				return null;
			final Event head = first();
			if (head.m_kind == VALUE)
				return head.m_typedValue;
			// Other nodes give their own m_value, such as an attribute's value or a text's
			// characters, or an empty string when they have none.
			if (head.m_kind != DOCUMENT && head.m_kind != NodeKind.ELEMENT)
				return new XSUntypedAtomic(head.m_value == null ? "" : head.m_value);
			final UnsyncStringBuffer text = new UnsyncStringBuffer();
			final int start = m_items.get(m_position).intValue();
			final int end = m_position + 1 < m_items.size() ? m_items.get(m_position + 1).intValue() : m_events.size();
			// Documents and elements join the TEXT, CDATA and WHITESPACE events after the head at
			// any depth within the item; comments, PIs and attribute values are skipped. For
			// example, element, text a, child element, text b gives ab.
			for (int i = start + 1; i < end; i++) {
				final Event e = m_events.get(i);
				if (e.m_kind == NodeKind.TEXT || e.m_kind == NodeKind.CDATA || e.m_kind == NodeKind.WHITESPACE)
					text.append(e.m_value);
			}
			return new XSUntypedAtomic(text);
		}

		@Override
		public void getNodeName(XSQName name) throws TLException {
			if (m_position >= 0 && first().m_name != null)
				name.attach(first().m_prefix, first().m_name);
			else
				name.makeEmpty();
		}

		@Override
		public void getDocumentURI(XSString uri) throws TLException {
			if (m_position >= 0 && first().m_kind == DOCUMENT && first().m_value != null)
				uri.attach(first().m_value);
			else
				uri.makeEmpty();
		}

		@Override
		public void getProperty(TypedValue value, QName property) throws TLException {
			// Properties exist only on a document item recorded with a PropertyAccessor; the
			// snapshot taken at that point answers here.
			if (m_position >= 0 && first().m_properties != null)
				first().m_properties.getProperty(value, property);
			else
				value.makeEmpty();
		}

		@Override
		public Iterator<PropertyDefinition> getProperties() {
			return m_position >= 0 && first().m_properties != null ? first().m_properties.getProperties()
				: Collections.<PropertyDefinition>emptyList().iterator();
		}

		@Override
		public void store(int baseDepth, OutputSequence output, int documentDepth) throws TLException {
			// Replays the whole current item; documentDepth is not used, and nothing is written
			// before the first item.
			if (m_position >= 0)
				NodeBuffer.this.store(m_position, output, baseDepth);
		}

		/** Positions before the first document the URI names (at the end when none does). */
		@Override
		public void targetDocument(CharArrayReference documentId) {
			m_positioned = false;
			// A linear scan that stops with m_position on the item before the match, so next()
			// lands on the match. With items value, doc a, doc b and target b, it checks items 0,
			// 1 and 2 and returns at position 1. With no match the loop ends at the last index and
			// hasNext is false.
			for (m_position = -1; m_position + 1 < m_items.size(); m_position++) {
				final Event e = m_events.get(m_items.get(m_position + 1).intValue());
				if (e.m_kind == DOCUMENT && e.m_value != null && URI.names(e.m_value, documentId))
					return;
			}
		}

		/**
		 * The nodes of the current item one at a time, each with its own events only (no
		 * endDocument); the position is the node's NodeOrdinal.
		 */
		@Override
		public NodeIterator getIterator() {
			if (m_position < 0)
				return null;
			// The item index is captured here, so later next() calls on the sequence do not move
			// this iterator.
			final int item = m_position;
			return new NodeIterator() {
				private int m_next = m_items.get(item).intValue();
				private int m_last = -1;

				public boolean nextNode(OutputSequence output) throws TLException {
					// Each call replays exactly one event with no depth shift and no closing
					// endDocument, so attributes and namespaces count as nodes of their own.
					final int end = item + 1 < m_items.size() ? m_items.get(item + 1).intValue() : m_events.size();
					if (m_next >= end)
						return false;
					replay(m_events.get(m_next), output, 0);
					m_last = m_next++;
					return true;
				}

				public NodeId getPosition() {
					// Before the first nextNode this is -1, which NodeOrdinal treats as empty;
					// after a document event it is 0, the root.
					return new NodeOrdinal(m_last < 0 ? -1 : m_events.get(m_last).m_nodeId);
				}

				public void resetSequence() {
					m_next = m_items.get(item).intValue();
					m_last = -1;
				}
			};
		}
	}
}
