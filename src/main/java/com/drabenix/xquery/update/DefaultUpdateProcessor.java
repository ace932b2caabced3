package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.Iterable;
import com.drabenix.xquery.io.NodeBuffer;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.NodeOrdinal;
import com.drabenix.xquery.io.QueryIOException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies XQuery updates by rewriting each changed document. Targets are identified by their
 * UniqueId: the document's URI and the NodeOrdinal of the node (the node id of its event as the
 * queriable gives the document). The updates of one document are collected; when they move on to
 * another document, or end, the document is read again node by node (the NodeIterator of the
 * sequence the queriable targets on it) and written through the writeable with the updates applied.
 */
public class DefaultUpdateProcessor extends AbstractUpdateProcessor {
	/** The write that replaces a document. */
	protected static final TargetOptions REPLACE_DOCUMENT = new TargetOptions() {
		public int getWriteOption() { return TargetOptions.REPLACE; }
		public boolean contains(int flag) { return false; }
	};

	protected final Queriable m_queriable;
	protected final Writeable m_writeable;
	/** The sequence on the document being updated, its iterator and the sink of its new version. */
	protected InputSequence m_inputSequence;
	protected NodeIterator m_nodeIterator;
	protected OutputSequence m_outputSequence;
	/** Copies the document from the iterator to the output, applying the updates. */
	protected final CaptureSequence m_captureSequence = new CaptureSequence();
	/** The last update received. */
	protected Update m_lastUpdate = new Update(0, null, null, null, null, null);
	protected int m_failedUpdateCount;

	public DefaultUpdateProcessor(Queriable source, Writeable target) {
		m_queriable = source;
		m_writeable = target;
	}

	public void insert(InputItem target, InputSequence content, boolean afterTarget) throws TLException {
		update(afterTarget ? XQueryUpdate.INSERT_AFTER : XQueryUpdate.INSERT_BEFORE, target, new Content(content), null, null);
	}

	public void insertChild(InputItem target, InputSequence content, boolean asLast) throws TLException {
		update(asLast ? XQueryUpdate.INSERT_INTO_AS_LAST : XQueryUpdate.INSERT_INTO_AS_FIRST, target, new Content(content), null, null);
	}

	public void delete(InputItem target) throws TLException {
		update(XQueryUpdate.DELETE, target, null, null, null);
	}

	public void replace(InputItem target, InputSequence replacement) throws TLException {
		update(XQueryUpdate.REPLACE_NODE, target, new Content(replacement), null, null);
	}

	public void replaceValue(InputItem target, TypedValue value) throws TLException {
		update(XQueryUpdate.REPLACE_VALUE, target, null, new CharString(value == null || value.isEmpty() ? "" : value.toString()), null);
	}

	/** The new value is the string values of the items, separated by a space. */
	public void replaceValue(InputItem target, InputSequence value) throws TLException {
		final UnsyncStringBuffer text = new UnsyncStringBuffer();
		if (value != null && !value.isEmpty())
			do {
				final TypedValue item = value.getTypedValue();
				if (item != null && !item.isEmpty())
					(text.length() > 0 ? text.append(' ') : text).append(item);
			} while (value.next());
		update(XQueryUpdate.REPLACE_VALUE, target, null, new CharString(text), null);
	}

	public void rename(InputItem target, XSQName name) throws TLException {
		update(XQueryUpdate.RENAME, target, null, null, name);
	}

	@Override
	public int countFailedUpdates() {
		return m_failedUpdateCount;
	}

	/** Writes the last document changed and ends the writeable. */
	@Override
	public void end() throws TLException {
		try {
			commitCurrent();
		}
		finally {
			release(true);
			m_writeable.end(m_queryRuntime);
		}
	}

	private void update(int type, InputItem target, Content content, CharArrayReference value, XSQName name) throws TLException {
		final UniqueId id = target.getUniqueId();
		final NodeId node = id == null || id.getDocumentId() == null ? null : id.getUniqueId();
		if (!(node instanceof NodeOrdinal) || (node.isRoot() && type != XQueryUpdate.INSERT_INTO_AS_FIRST
			&& type != XQueryUpdate.INSERT_INTO_AS_LAST)) {
			final XSString kind = new XSString();
			target.getNodeKind(kind);
			throw XQueryUpdateException.updateTargetInvalid(kind.toString());
		}
		if (!newUpdateReceived(id))
			return;
		final QName qname = name == null ? null : name.getName(m_queryRuntime.getNameTable());
		m_lastUpdate = new Update(type, id, content, value, qname, name == null ? null : name.getPrefix());
		m_captureSequence.add(m_lastUpdate);
	}

	/** Whether the target is in another document than the last update's. */
	protected boolean isNewUpdate(UniqueId uniqueId) {
		return m_outputSequence == null || m_lastUpdate.getTargetId() == null || !m_lastUpdate.getTargetId().isDocumentEqual(uniqueId);
	}

	/**
	 * Readies the update of a node: when it is in another document, the current document is
	 * written and the new one is opened for reading and writing. False when the update is not to
	 * be applied now.
	 */
	protected boolean newUpdateReceived(UniqueId uniqueId) throws TLException {
		if (isNewUpdate(uniqueId)) {
			if (m_outputSequence != null)
				commitCurrent();
			final CharArrayReference uri = uniqueId.getDocumentId();
			m_inputSequence = beginRead(m_queryRuntime, uri);
			m_nodeIterator = m_inputSequence instanceof Iterable ? ((Iterable)m_inputSequence).getIterator() : null;
			if (m_nodeIterator == null)
				throw QueryIOException.uriNotLoaded(null, uri.toString());
			m_outputSequence = decorate(beginWrite(m_queryRuntime, uri));
			m_captureSequence.setNodeIterator(m_nodeIterator);
			m_captureSequence.setFilter(NodeFilter.ALL_FILTER);
			m_lastUpdate.release();
		}
		return true;
	}

	/** The sequence positioned on the document (the queriable's targetDocument). */
	protected InputSequence beginRead(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
		final InputSequence sequence = m_queriable.targetDocument(queryRuntime, m_inputSequence, uri, QueryTargetOptions.THREAD_SAFE);
		if (sequence instanceof Iterable)
			((Iterable)sequence).useIteration(true);
		sequence.start();
		if (!sequence.next())
			throw QueryIOException.uriNotLoaded(null, uri.toString());
		return sequence;
	}

	/** The sink replacing the document. */
	protected OutputSequence beginWrite(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
		return m_writeable.targetDocument(queryRuntime, null, uri, REPLACE_DOCUMENT, null);
	}

	/** The sink the new version of a document goes through: by default the writeable's own. */
	protected OutputSequence decorate(OutputSequence output) throws TLException {
		return output;
	}

	/** Writes the document being updated with its updates applied. */
	protected void commitCurrent() throws TLException {
		if (m_outputSequence == null)
			return;
		try {
			m_captureSequence.run();
			m_outputSequence.endDocument();
			m_outputSequence.setComplete();
		}
		finally {
			release(false);
		}
	}

	/**
	 * Drops the document being updated: its sink (which the writeable discards unless it completed),
	 * iterator and pending updates; with endInput the input sequence is ended too.
	 */
	protected void release(boolean endInput) {
		if (m_outputSequence != null)
			m_writeable.release(m_queryRuntime, m_outputSequence);
		m_outputSequence = null;
		m_nodeIterator = null;
		m_captureSequence.clear();
		if (endInput && m_inputSequence != null) {
			try {
				m_inputSequence.end();
			}
			catch (TLException e) {
				// nothing is read from it any more
			}
			m_inputSequence = null;
		}
	}

	/** One update primitive on a node. */
	protected static final class Update {
		final int m_type;
		private UniqueId m_targetId;
		final Content m_content;
		final CharArrayReference m_value;
		final QName m_name;
		final CharArrayReference m_prefix;

		Update(int type, UniqueId targetId, Content content, CharArrayReference value, QName name, CharArrayReference prefix) {
			m_type = type;
			if (targetId != null) {
				m_targetId = new UniqueId();
				m_targetId.copy(targetId);
			}
			m_content = content;
			m_value = value;
			m_name = name;
			m_prefix = prefix == null || prefix.length() == 0 ? null : new CharString(prefix);
		}

		/** The target node, or null once released. */
		public UniqueId getTargetId() {
			return m_targetId;
		}

		public int getType() {
			return m_type;
		}

		public void release() {
			m_targetId = null;
		}

		int getOrdinal() {
			return ((NodeOrdinal)m_targetId.getUniqueId()).getOrdinal();
		}
	}

	/**
	 * The nodes an update inserts, recorded from its sequence (positioned on its first item) with
	 * depths from 0: attributes (and namespaces) apart from the other nodes, a document as its
	 * children, atomic values as text.
	 */
	static final class Content extends DelegatingOutputSequence {
		final NodeBuffer m_attributes = new NodeBuffer();
		final NodeBuffer m_nodes = new NodeBuffer();

		Content(InputSequence sequence) throws TLException {
			super(null);
			target(m_nodes);
			if (sequence != null && !sequence.isEmpty())
				do
					sequence.storeAll(this, 0);
				while (sequence.next());
		}

		@Override
		public void storeDocument(CharArrayReference uri) {}

		@Override
		public void storeDocument(CharArrayReference uri, PropertyAccessor properties) {}

		@Override
		public void endDocument() {}

		@Override
		public void setComplete() {}

		@Override
		public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
			AttributeMarkup markup, boolean isComplete) throws TLException {
			(depth == 0 ? m_attributes : m_nodes).storeNamespace(nodeId, prefix, uri, depth, markup, isComplete);
		}

		@Override
		public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
			TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
			(depth == 0 ? m_attributes : m_nodes).storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, isComplete);
		}

		@Override
		public void storeTypedValue(TypedValue value) throws TLException {
			m_nodes.storeText(0, value, 0, true);
		}

		static void store(NodeBuffer buffer, OutputSequence output, int depth) throws TLException {
			for (int i = 0; i < buffer.getItemCount(); i++)
				buffer.store(i, output, depth);
		}
	}

	/** Pending work of a node whose content is still being copied. */
	private static final class Open {
		final int m_depth;
		final List<NodeBuffer> m_first = new ArrayList<NodeBuffer>();
		final List<NodeBuffer> m_last = new ArrayList<NodeBuffer>();
		final List<NodeBuffer> m_after = new ArrayList<NodeBuffer>();
		/** The new text of an element whose value is replaced (its children are dropped), or null. */
		CharArrayReference m_value;
		boolean m_firstDone;

		Open(int depth) {
			m_depth = depth;
		}
	}

	/**
	 * Receives the nodes of the document from its iterator and writes them to the output with the
	 * updates of the document applied: before, instead of, into or after their targets.
	 */
	protected class CaptureSequence implements OutputSequence {
		private NodeIterator m_iterator;
		private NodeFilter m_filter = NodeFilter.ALL_FILTER;
		private final Map<Integer, List<Update>> m_updates = new HashMap<Integer, List<Update>>();
		private final Deque<Open> m_open = new ArrayDeque<Open>();
		/** The depth of the node whose subtree is dropped, or -2. */
		private int m_skip = -2;
		/** The updates of the node being copied. */
		private List<Update> m_current;

		public void setNodeIterator(NodeIterator iterator) {
			m_iterator = iterator;
		}

		/** Only the nodes the filter keeps are copied. */
		public void setFilter(NodeFilter filter) {
			m_filter = filter;
		}

		void add(Update update) {
			m_updates.computeIfAbsent(Integer.valueOf(update.getOrdinal()), k -> new ArrayList<Update>()).add(update);
		}

		void clear() {
			m_updates.clear();
			m_open.clear();
			m_skip = -2;
			m_current = null;
		}

		/** Copies the whole document. */
		void run() throws TLException {
			while (m_iterator.nextNode(this))
				;
			close(-2);
		}

		private Update find(int type) {
			if (m_current != null)
				for (Update update : m_current)
					if (update.m_type == type)
						return update;
			return null;
		}

		/** Writes the pending content of the open nodes of depth at least depth. */
		private void close(int depth) throws TLException {
			while (!m_open.isEmpty() && m_open.peek().m_depth >= depth) {
				final Open open = m_open.pop();
				first(open);
				for (NodeBuffer nodes : open.m_last)
					Content.store(nodes, m_outputSequence, open.m_depth + 1);
				for (NodeBuffer nodes : open.m_after)
					Content.store(nodes, m_outputSequence, open.m_depth);
			}
		}

		private void first(Open open) throws TLException {
			if (open.m_firstDone)
				return;
			open.m_firstDone = true;
			for (NodeBuffer nodes : open.m_first)
				Content.store(nodes, m_outputSequence, open.m_depth + 1);
			if (open.m_value != null && open.m_value.length() > 0)
				m_outputSequence.storeText(0, open.m_value, open.m_depth + 1, true);
		}

		/**
		 * Starts a node: writes what goes before it; the sink the node itself goes to, or null when
		 * it is dropped.
		 */
		private OutputSequence begin(int kind, int nodeId, int depth, boolean isComplete) throws TLException {
			m_current = null;
			close(depth);
			if (m_skip > -2) {
				if (depth > m_skip)
					return null;
				m_skip = -2;
			}
			final boolean attribute = kind == NodeKind.ATTRIBUTE || kind == NodeKind.NAMESPACE;
			final Open parent = m_open.peek();
			if (parent != null && !attribute && depth == parent.m_depth + 1)
				first(parent);
			if (parent != null && parent.m_value != null && depth > parent.m_depth && !(attribute && depth == parent.m_depth + 1))
				return null;
			if (!m_filter.filter(nodeId, kind, depth, isComplete))
				return null;
			m_current = m_updates.get(Integer.valueOf(nodeId));
			if (m_current == null)
				return m_outputSequence;
			for (Update update : m_current)
				if (update.m_type == XQueryUpdate.INSERT_BEFORE) {
					Content.store(update.m_content.m_attributes, m_outputSequence, depth);
					Content.store(update.m_content.m_nodes, m_outputSequence, depth);
				}
			final Update replace = find(XQueryUpdate.REPLACE_NODE);
			if (replace != null) {
				Content.store(replace.m_content.m_attributes, m_outputSequence, depth);
				Content.store(replace.m_content.m_nodes, m_outputSequence, depth);
			}
			if (replace != null || find(XQueryUpdate.DELETE) != null) {
				m_skip = depth;
				Open open = null;
				for (Update update : m_current)
					if (update.m_type == XQueryUpdate.INSERT_AFTER) {
						open = open == null ? new Open(depth) : open;
						open.m_after.add(update.m_content.m_attributes);
						open.m_after.add(update.m_content.m_nodes);
					}
				if (open != null)
					m_open.push(open);
				m_current = null;
				return null;
			}
			return m_outputSequence;
		}

		/** Ends the start of a node that was written: its inserted attributes, what waits for its end. */
		private void end(int kind, int depth) throws TLException {
			if (m_current == null)
				return;
			Open open = null;
			for (Update update : m_current) {
				final int type = update.m_type;
				if (type == XQueryUpdate.INSERT_INTO_AS_FIRST || type == XQueryUpdate.INSERT_INTO_AS_LAST) {
					open = open == null ? new Open(depth) : open;
					Content.store(update.m_content.m_attributes, m_outputSequence, depth + 1);
					(type == XQueryUpdate.INSERT_INTO_AS_FIRST ? open.m_first : open.m_last).add(update.m_content.m_nodes);
				}
				else if (type == XQueryUpdate.INSERT_AFTER) {
					open = open == null ? new Open(depth) : open;
					open.m_after.add(update.m_content.m_attributes);
					open.m_after.add(update.m_content.m_nodes);
				}
				else if (type == XQueryUpdate.REPLACE_VALUE && kind == NodeKind.ELEMENT) {
					open = open == null ? new Open(depth) : open;
					open.m_value = update.m_value;
				}
			}
			if (open != null)
				m_open.push(open);
			m_current = null;
		}

		private CharArrayReference value(CharArrayReference value, int kind) {
			final Update update = kind == NodeKind.ELEMENT ? null : find(XQueryUpdate.REPLACE_VALUE);
			return update == null ? value : update.m_value;
		}

		public QNameTable getNameTable() {
			return m_outputSequence.getNameTable();
		}

		public void notify(Priority priority, TLException exception) throws TLException {
			m_outputSequence.notify(priority, exception);
		}

		public void storeDocument(CharArrayReference uri) throws TLException {
			storeDocument(uri, null);
		}

		public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
			final OutputSequence out = begin(NodeKind.DOCUMENT, 0, -1, true);
			if (out != null) {
				out.storeDocument(uri, properties);
				end(NodeKind.DOCUMENT, -1);
			}
		}

		/** The document is ended by commitCurrent. */
		public void endDocument() {
		}

		public void identifyNode(UniqueId id) throws TLException {
			m_outputSequence.identifyNode(id);
		}

		public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
			m_outputSequence.storeXMLDeclaration(nodeId, version, encoding, standalone, encodingName);
		}

		public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
			CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.DOCUMENT_TYPE, nodeId, 0, isComplete);
			if (out != null)
				out.storeDocTypeDeclaration(nodeId, name, externalId, subset, markup, isComplete);
		}

		public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
			boolean isNill) throws TLException {
			final OutputSequence out = begin(NodeKind.ELEMENT, nodeId, depth, true);
			if (out == null)
				return;
			final Update rename = find(XQueryUpdate.RENAME);
			final boolean filled = find(XQueryUpdate.INSERT_INTO_AS_FIRST) != null || find(XQueryUpdate.INSERT_INTO_AS_LAST) != null
				|| find(XQueryUpdate.REPLACE_VALUE) != null;
			out.storeElement(nodeId, rename == null ? prefix : rename.m_prefix, rename == null ? name : rename.m_name, depth,
				annotation, isNill && !filled);
			end(NodeKind.ELEMENT, depth);
		}

		public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
			AttributeMarkup markup, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.NAMESPACE, nodeId, depth, isComplete);
			if (out != null) {
				out.storeNamespace(nodeId, prefix, uri, depth, markup, isComplete);
				end(NodeKind.NAMESPACE, depth);
			}
		}

		public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
			TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.ATTRIBUTE, nodeId, depth, isComplete);
			if (out == null)
				return;
			final Update rename = find(XQueryUpdate.RENAME);
			out.storeAttribute(nodeId, rename == null ? prefix : rename.m_prefix, rename == null ? name : rename.m_name,
				value(value, NodeKind.ATTRIBUTE), depth, annotation, markup, isComplete);
			end(NodeKind.ATTRIBUTE, depth);
		}

		public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.TEXT, nodeId, depth, isComplete);
			if (out != null) {
				out.storeText(nodeId, value(value, NodeKind.TEXT), depth, isComplete);
				end(NodeKind.TEXT, depth);
			}
		}

		public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.CDATA, nodeId, depth, isComplete);
			if (out != null) {
				out.storeCData(nodeId, value(value, NodeKind.CDATA), depth, isComplete);
				end(NodeKind.CDATA, depth);
			}
		}

		public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.COMMENT, nodeId, depth, isComplete);
			if (out != null) {
				out.storeComment(nodeId, value(value, NodeKind.COMMENT), depth, isComplete);
				end(NodeKind.COMMENT, depth);
			}
		}

		public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.WHITESPACE, nodeId, depth, isComplete);
			if (out != null) {
				out.storeWhiteSpace(nodeId, value(value, NodeKind.WHITESPACE), depth, isComplete);
				end(NodeKind.WHITESPACE, depth);
			}
		}

		public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
			CharArrayReference whiteSpace, boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.PROCESSING_INSTRUCTION, nodeId, depth, isComplete);
			if (out == null)
				return;
			final Update rename = find(XQueryUpdate.RENAME);
			out.storePI(nodeId, rename == null ? target : rename.m_name.getLocalName(), value(value, NodeKind.PROCESSING_INSTRUCTION),
				depth, whiteSpace, isComplete);
			end(NodeKind.PROCESSING_INSTRUCTION, depth);
		}

		public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
			boolean isComplete) throws TLException {
			final OutputSequence out = begin(NodeKind.BINARY, nodeId, depth, isComplete);
			if (out != null) {
				out.storeBinary(nodeId, contentType, value, offset, length, depth, isComplete);
				end(NodeKind.BINARY, depth);
			}
		}

		public void storeTypedValue(TypedValue value) throws TLException {
			m_outputSequence.storeTypedValue(value);
		}

		/** The document is completed by commitCurrent. */
		public void setComplete() {
		}
	}
}
