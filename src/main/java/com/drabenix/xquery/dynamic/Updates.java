package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.update.LockModel;
import com.drabenix.xquery.update.UpdateProcessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pending update list of an execution (XQuery Update Facility): the update primitives the
 * query requested, applied together when it ends (or when a transaction extension closes). They
 * change the trees in memory, in the order the update facility gives (renames and value changes,
 * then inserts, then replacements, then deletions); every changed document that was loaded from a
 * data source is then stored again through the Writeable of its URI, and the documents fn:put
 * asked for are stored. Deleting the document node of a stored document deletes the document
 * through its Writeable (its other updates are dropped with it).
 */
public final class Updates {

	public static final int INSERT_INTO = 0, INSERT_FIRST = 1, INSERT_LAST = 2, INSERT_BEFORE = 3, INSERT_AFTER = 4,
		DELETE = 5, REPLACE = 6, REPLACE_VALUE = 7, RENAME = 8, PUT = 9;
	private static final int[] ORDER = { RENAME, REPLACE_VALUE, INSERT_INTO, INSERT_FIRST, INSERT_LAST, INSERT_BEFORE,
		INSERT_AFTER, REPLACE, DELETE, PUT };

	/** One primitive: kind, target, content nodes, new value or name, URI. */
	private static final class Primitive {
		final int m_kind;
		final NodeItem m_target;
		final List<NodeItem> m_content;
		final Object m_value;

		Primitive(int kind, NodeItem target, List<NodeItem> content, Object value) {
			m_kind = kind;
			m_target = target;
			m_content = content;
			m_value = value;
		}
	}

	private final Execution m_execution;
	private final List<Primitive> m_primitives = new ArrayList<Primitive>();

	public Updates(Execution execution) {
		m_execution = execution;
	}

	public boolean isEmpty() {
		return m_primitives.isEmpty();
	}

	public void clear() {
		m_primitives.clear();
	}

	/** Adds an insertion of copies of the content items (atomic values become text). */
	public void insert(int kind, NodeItem target, List<Object> content) throws TLException {
		m_primitives.add(new Primitive(kind, target, copies(content), null));
	}

	public void delete(NodeItem target) {
		m_primitives.add(new Primitive(DELETE, target, null, null));
	}

	public void replace(NodeItem target, List<Object> replacement) throws TLException {
		m_primitives.add(new Primitive(REPLACE, target, copies(replacement), null));
	}

	public void replaceValue(NodeItem target, String value) {
		m_primitives.add(new Primitive(REPLACE_VALUE, target, null, value));
	}

	public void rename(NodeItem target, QNameValue name) {
		m_primitives.add(new Primitive(RENAME, target, null, name));
	}

	/** Stores a copy of the node as the document of the URI (fn:put). */
	public void put(NodeItem node, String uri) throws TLException {
		m_primitives.add(new Primitive(PUT, null, copies(java.util.Collections.<Object>singletonList(node)), uri));
	}

	/** Copies of the content: new trees of the nodes, text nodes of adjacent atomic values. */
	private static List<NodeItem> copies(List<Object> content) throws TLException {
		TreeBuilder builder = new TreeBuilder();
		List<NodeItem> nodes = new ArrayList<NodeItem>();
		StringBuilder text = null;
		for (Object item : content) {
			if (item instanceof Atomic) {
				text = text == null ? new StringBuilder() : text.append(' ');
				text.append(((Atomic) item).stringValue());
				continue;
			}
			if (text != null) {
				nodes.add(new NodeItem(NodeTypes.TEXT, null, null, text.toString()));
				text = null;
			}
			NodeItem node = (NodeItem) item;
			if (node.getKind() == NodeTypes.DOCUMENT) {
				for (NodeItem child : node.getChildren())
					nodes.add(copy(builder, child));
			} else
				nodes.add(copy(builder, node));
		}
		if (text != null)
			nodes.add(new NodeItem(NodeTypes.TEXT, null, null, text.toString()));
		return nodes;
	}

	private static NodeItem copy(TreeBuilder builder, NodeItem node) throws TLException {
		if (node.getKind() == NodeTypes.ATTRIBUTE)
			return new NodeItem(NodeTypes.ATTRIBUTE, node.getName(), node.getPrefix(), node.getValue());
		builder.copy(node, false);
		List<Object> built = builder.takeItems();
		return (NodeItem) built.get(built.size() - 1);
	}

	/**
	 * Applies the primitives: those on documents read from a data source go to the update processor
	 * of the source's Writeable (the documents are rewritten when it has none); all change the trees
	 * in memory. Then the documents fn:put asked for are stored.
	 */
	public void apply() throws TLException {
		if (m_primitives.isEmpty())
			return;
		List<Primitive> primitives = new ArrayList<Primitive>();
		for (int kind : ORDER)
			for (Primitive p : m_primitives)
				if (p.m_kind == kind)
					primitives.add(p);
		m_primitives.clear();
		Map<NodeItem, List<Primitive>> byDocument = new IdentityHashMap<NodeItem, List<Primitive>>();
		Map<String, NodeItem> puts = new LinkedHashMap<String, NodeItem>();
		for (Primitive p : primitives) {
			if (p.m_kind == PUT) {
				puts.put((String) p.m_value, p.m_content.get(0));
				continue;
			}
			NodeItem root = p.m_target.getRoot();
			if (!byDocument.containsKey(root))
				byDocument.put(root, new ArrayList<Primitive>());
			byDocument.get(root).add(p);
		}
		for (Map.Entry<NodeItem, List<Primitive>> document : byDocument.entrySet()) {
			NodeItem root = document.getKey();
			NodeTree tree = root.getTree();
			boolean stored = tree != null && tree.getDocumentURI() != null && root.getKind() == NodeTypes.DOCUMENT;
			if (stored && deletes(root, document.getValue())) {
				delete(tree);
				continue;
			}
			boolean processed = stored && process(tree, document.getValue());
			for (Primitive p : document.getValue())
				apply(p);
			root.setTree(tree);
			if (stored) {
				tree.setChanged(true);
				if (!processed)
					store(root, tree.getDocumentURI(), TargetOptions.REPLACE);
			}
		}
		for (Map.Entry<String, NodeItem> put : puts.entrySet())
			store(put.getValue(), put.getKey(), TargetOptions.INSERT_OR_REPLACE);
	}

	/** Whether one of the primitives deletes the node itself (a document node). */
	private static boolean deletes(NodeItem node, List<Primitive> primitives) {
		for (Primitive p : primitives)
			if (p.m_kind == DELETE && p.m_target == node)
				return true;
		return false;
	}

	/**
	 * Deletes the stored document through the Writeable of the URI it was loaded through, naming
	 * it by its document URI (on a server, a file path or an internal URI whose last part is the
	 * document's id).
	 */
	private void delete(NodeTree tree) throws TLException {
		Writeable writeable = writeable(tree.getCollectionURI() != null ? tree.getCollectionURI() : tree.getDocumentURI());
		try {
			writeable.delete(m_execution, new CharString(tree.getDocumentURI()));
		} finally {
			writeable.end(m_execution);
		}
	}

	/** The Writeable of the URI. */
	private Writeable writeable(String uri) throws TLException {
		Writeable writeable = m_execution.getWriteable(new CharString(uri));
		if (writeable == null)
			throw DynamicException.update("FOUP0002", "no writeable target " + uri);
		return writeable;
	}

	/**
	 * Hands the primitives on a stored document to the update processor of its source, targets
	 * identified by their UniqueId; false when the source's Writeable has no processor.
	 */
	private boolean process(NodeTree tree, List<Primitive> primitives) throws TLException {
		CharString source = new CharString(tree.getCollectionURI() != null ? tree.getCollectionURI() : tree.getDocumentURI());
		Writeable writeable = m_execution.getWriteable(source);
		UpdateProcessor processor = writeable == null ? null
			: writeable.getUpdateProcessor(m_execution, m_execution.getQueriable(source));
		if (processor == null)
			return false;
		processor.initialize(m_execution, LockModel.PESSIMISTIC);
		processor.start();
		try {
			for (Primitive p : primitives) {
				ItemSequence target = new ItemSequence(java.util.Collections.<Object>singletonList(p.m_target));
				target.next();
				ItemSequence content = p.m_content == null ? null : new ItemSequence(new ArrayList<Object>(p.m_content));
				if (content != null)
					content.next();
				switch (p.m_kind) {
				case INSERT_BEFORE: processor.insert(target, content, false); break;
				case INSERT_AFTER: processor.insert(target, content, true); break;
				case INSERT_FIRST: processor.insertChild(target, content, false); break;
				case INSERT_INTO: case INSERT_LAST: processor.insertChild(target, content, true); break;
				case DELETE: processor.delete(target); break;
				case REPLACE: processor.replace(target, content); break;
				case REPLACE_VALUE: processor.replaceValue(target, Values.toTypedValue(Atomic.of((String) p.m_value))); break;
				default:
					XSQName name = new XSQName();
					QNameValue value = (QNameValue) p.m_value;
					name.attach(value.getPrefix(), value.getName());
					processor.rename(target, name);
					break;
				}
			}
		} finally {
			processor.end();
		}
		if (processor.countFailedUpdates() > 0)
			throw DynamicException.update("XUDY0000", processor.countFailedUpdates() + " updates of "
				+ tree.getDocumentURI() + " could not be applied");
		return true;
	}

	private void apply(Primitive p) throws TLException {
		NodeItem target = p.m_target;
		NodeItem parent = target.getParent();
		switch (p.m_kind) {
		case INSERT_INTO:
		case INSERT_LAST:
		case INSERT_FIRST:
			int index = p.m_kind == INSERT_FIRST ? 0 : target.getChildren().size();
			for (NodeItem node : p.m_content) {
				if (node.getKind() == NodeTypes.ATTRIBUTE)
					target.addAttribute(node);
				else
					target.insertChild(index++, node);
			}
			break;
		case INSERT_BEFORE:
		case INSERT_AFTER:
			if (parent == null)
				throw DynamicException.update("XUDY0029", "the target of insert before/after has no parent");
			int position = target.getIndex() + (p.m_kind == INSERT_AFTER ? 1 : 0);
			for (NodeItem node : p.m_content) {
				if (node.getKind() == NodeTypes.ATTRIBUTE)
					parent.addAttribute(node);
				else
					parent.insertChild(position++, node);
			}
			break;
		case DELETE:
			target.detach();
			break;
		case REPLACE:
			if (parent == null)
				throw DynamicException.update("XUDY0009", "the target of replace has no parent");
			if (target.getKind() == NodeTypes.ATTRIBUTE) {
				target.detach();
				for (NodeItem node : p.m_content)
					parent.addAttribute(node);
			} else {
				int at = target.getIndex();
				target.detach();
				for (NodeItem node : p.m_content)
					parent.insertChild(at++, node);
			}
			break;
		case REPLACE_VALUE:
			if (target.getKind() == NodeTypes.ELEMENT || target.getKind() == NodeTypes.DOCUMENT) {
				for (NodeItem child : new ArrayList<NodeItem>(target.getChildren()))
					child.detach();
				if (!((String) p.m_value).isEmpty())
					target.appendChild(new NodeItem(NodeTypes.TEXT, null, null, (String) p.m_value));
			} else
				target.setValue((String) p.m_value);
			break;
		case RENAME:
			QNameValue name = (QNameValue) p.m_value;
			target.rename(target.getKind() == NodeTypes.PROCESSING_INSTRUCTION ? new QName(null, name.getName().getLocalName())
				: name.getName(), name.getPrefix().isEmpty() ? null : name.getPrefix());
			break;
		default:
			break;
		}
	}

	/** Writes the node as the document of the URI through the URI's Writeable. */
	private void store(NodeItem node, String uri, int mode) throws TLException {
		Writeable writeable = writeable(uri);
		// A holder always: the writeable gives back the stored document's id in it (a server
		// writeable fires its document triggers only then).
		XSString id = new XSString();
		id.makeEmpty();
		NodeTree tree = node.getTree();
		if (tree != null && tree.getProperties() != null)
			tree.getProperties().getProperty(id, new QName(Namespaces.TIG_URI, "document-unique-id"));
		OutputSequence output = writeable.getOutputSequence(m_execution, mode, id);
		try {
			OutputWriter writer = new OutputWriter(output);
			if (node.getKind() == NodeTypes.DOCUMENT)
				writer.copy(node, false);
			else {
				writer.startDocument(uri, null);
				writer.copy(node, true);
				writer.endDocument();
			}
			output.setComplete();
		} finally {
			writeable.release(m_execution, output);
			writeable.end(m_execution);
		}
	}
}
