package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.datatypes.NodeDefinitionDataExtension;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.DelegatingNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.nodes.AbstractMetaNode;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the nodes written into a collection their node definitions (the collection's data model)
 * before passing them on. Each element, attribute and binary node gets its definition under the
 * definition of its parent element ({@link AbstractMetaNode#setFetchedNodeDef}); the character
 * nodes get the definition of the element they are in
 * ({@link AbstractMetaNode#setParentNodeDefinitionInCurrentContext}). The engine's
 * {@link NodeDefinitionBuilder} decides where a definition comes from; a missing one is allocated
 * in the collection (where the collection's features allow it), after the collection was reloaded
 * for update under its lock. When the set is complete the builder saves the new definitions; when
 * the write fails it has the collection refreshed.
 * <p>
 * Without a next sequence it only builds the definitions, e.g. from a sample document.
 */
public class NodeValidationOutputSequence extends DelegatingNodeOutputSequence implements OutputSequence {

	/** The name all binary nodes are defined under. */
	private static final QName BINARY_NAME = new QName(null, new CharString("binary-node"));

	private static final TypeAnnotation ELEMENT_TYPE = new ElementAnnotation();
	private static final TypeAnnotation ATTRIBUTE_TYPE = new TypeAnnotation();

	private final QueryRuntime m_runtime;
	private final Collection m_collection;
	private final boolean m_isPartialUpdate;
	private final NodeDefinitionBuilder m_builder;
	private final OutputSequence m_bridge = new OutputSequenceBridge(this);
	/** The definitions of the open elements, by depth (null where no element is open). */
	private final List<NodeDefinition> m_elements = new ArrayList<NodeDefinition>();
	private ReloadUpdateCollectionHandler m_reloadHandler;
	private boolean m_failed;

	/** A sequence that only builds the collection's node definitions. */
	public NodeValidationOutputSequence(QueryRuntime runtime, Collection collection) {
		this(runtime, new AbstractNodeOutputSequence() {
		}, collection, false);
	}

	/**
	 * @param next the sequence the nodes are passed on to
	 * @param isPartialUpdate whether the write updates part of a document, so that a reload for
	 *            update reloads only part of the collection
	 */
	public NodeValidationOutputSequence(QueryRuntime runtime, NodeOutputSequence next, Collection collection,
			boolean isPartialUpdate) {
		super(next);
		m_runtime = runtime;
		m_collection = collection;
		m_isPartialUpdate = isPartialUpdate;
		m_builder = Server.getInstance().getContextFactory().getNodeDefinitionBuilderInstance(this);
	}

	/** The definition of an element under a parent (null: a root), allocated if the collection has none. */
	public NodeDefinition buildElementNode(ElementMetaNode node, NodeDefinition parent) throws TLException {
		return definition(node.getQName(), NodeTypeType.ELEMENT, type(node.getTypeAnnotation(), ELEMENT_TYPE), parent,
			null);
	}

	/** The definition of an attribute of an element, allocated if the collection has none. */
	public NodeDefinition buildAttributeNode(AttributeMetaNode node, NodeDefinition parent) throws TLException {
		return definition(node.getQName(), NodeTypeType.ATTRIBUTE, type(node.getTypeAnnotation(), ATTRIBUTE_TYPE),
			parent, null);
	}

	private static int type(TypeAnnotation annotation, TypeAnnotation untyped) {
		return (annotation == null ? untyped : annotation).getBasicType();
	}

	private NodeDefinition definition(QName name, NodeTypeType type, int basicType, NodeDefinition parent,
			String contentType) throws TLException {
		try {
			return m_collection.getNodeDefinitionList().get(name, parent, type, contentType);
		} catch (NodeDefinitionNotFoundException e) {
			// Allocated below, once the collection is reloaded.
		}
		if (m_reloadHandler == null) {
			m_reloadHandler = new ReloadUpdateCollectionHandler(m_collection, m_isPartialUpdate);
		}
		if (m_reloadHandler.reloadCollection(m_runtime)) {
			try {
				return m_collection.getNodeDefinitionList().get(name, parent, type, contentType);
			} catch (NodeDefinitionNotFoundException e) {
				// Still missing after the reload.
			}
		}
		NodeDefinitionData data = new NodeDefinitionDataExtension().fillNodeDefinitionData(name, type, basicType,
			parent, 0);
		data.setContentType(contentType);
		return m_collection.allocateNodeDefinition(m_runtime, name, data, parent == null ? 0 : parent.getDepth() + 1);
	}

	/** Saves the new definitions under the collection's lock (native engine). */
	public void lockAndSave(QueryRuntime runtime) throws TLException {
		boolean failed = true;
		try {
			if (m_collection.hasNodeAllocated()) {
				if (m_reloadHandler == null) {
					m_reloadHandler = new ReloadUpdateCollectionHandler(m_collection, m_isPartialUpdate);
				}
				m_reloadHandler.obtainLockToSaveCollection(runtime);
				m_collection.save(runtime);
			}
			failed = false;
		} finally {
			releaseLock(failed);
		}
	}

	/** Forgets the open elements and caches the new definitions with the collection (file-system engine). */
	public void resetAndCache() throws TLException {
		m_elements.clear();
		try {
			if (m_collection.hasNodeAllocated()) {
				m_collection.save(m_runtime);
				m_collection.resetHasNodeAllocatedFlag();
			}
		} finally {
			releaseLock(false);
		}
	}

	/** Drops the definitions allocated by the failed write: the collection is refreshed. */
	public void refreshOnError(QueryRuntime runtime) throws TLException {
		try {
			m_collection.refreshOnError(runtime);
		} finally {
			releaseLock(true);
		}
	}

	private void releaseLock(boolean rollback) throws TLException {
		if (m_reloadHandler != null) {
			ReloadUpdateCollectionHandler handler = m_reloadHandler;
			m_reloadHandler = null;
			handler.releaseLock(rollback);
		}
	}

	/** The definition of the element open at the depth, or null. */
	private NodeDefinition elementAt(int depth) {
		return depth >= 0 && depth < m_elements.size() ? m_elements.get(depth) : null;
	}

	/** Runs a step of the write; a failure has the builder refresh the collection once. */
	private void step(Step step) throws TLException {
		try {
			step.run();
		} catch (TLException | RuntimeException e) {
			if (!m_failed) {
				m_failed = true;
				try {
					m_builder.refreshOnError(m_runtime);
				} catch (TLException refresh) {
					e.addSuppressed(refresh);
				}
			}
			throw e;
		}
	}

	private interface Step {
		void run() throws TLException;
	}

	private void inElement(AbstractMetaNode node) {
		node.setParentNodeDefinitionInCurrentContext(elementAt(node.getDepth() - 1));
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_elements.clear();
		super.storeDocument(uri, properties);
	}

	public void storeElement(ElementMetaNode node) throws TLException {
		step(() -> {
			int depth = node.getDepth();
			NodeDefinition definition = m_builder.buildElementNode(node, elementAt(depth - 1),
				m_collection.getNodeDefinitionList());
			while (m_elements.size() > depth) {
				m_elements.remove(m_elements.size() - 1);
			}
			while (m_elements.size() < depth) {
				m_elements.add(null);
			}
			m_elements.add(definition);
			node.setFetchedNodeDef(definition);
			super.storeElement(node);
		});
	}

	public void storeAttribute(AttributeMetaNode node) throws TLException {
		step(() -> {
			NodeDefinition element = elementAt(node.getDepth() - 1);
			node.setFetchedNodeDef(m_builder.buildAttributeNode(node, element, m_collection.getNodeDefinitionList()));
			node.setParentNodeDefinitionInCurrentContext(element);
			super.storeAttribute(node);
		});
	}

	public void storeBinary(BinaryMetaNode node) throws TLException {
		step(() -> {
			NodeDefinition element = elementAt(node.getDepth() - 1);
			CharArrayReference contentType = node.getContentType();
			node.setFetchedNodeDef(definition(BINARY_NAME, NodeTypeType.BINARY, 0, element,
				contentType == null ? null : contentType.toString()));
			node.setParentNodeDefinitionInCurrentContext(element);
			super.storeBinary(node);
		});
	}

	public void storeText(TextMetaNode node) throws TLException {
		inElement(node);
		step(() -> super.storeText(node));
	}

	public void storeCData(CDataMetaNode node) throws TLException {
		inElement(node);
		step(() -> super.storeCData(node));
	}

	public void storeComment(CommentMetaNode node) throws TLException {
		inElement(node);
		step(() -> super.storeComment(node));
	}

	public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException {
		inElement(node);
		step(() -> super.storeWhiteSpace(node));
	}

	public void storePI(ProcessingInstructionMetaNode node) throws TLException {
		inElement(node);
		step(() -> super.storePI(node));
	}

	/** Ends the set: passes the end on, then the builder saves the new definitions. */
	public void setComplete() throws TLException {
		step(() -> {
			super.setComplete();
			m_builder.onSetCompletion(m_runtime);
		});
	}

	// The OutputSequence form of the events, turned into meta node records.

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		m_bridge.storeXMLDeclaration(nodeId, version, encoding, standalone, encodingName);
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
			CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
		m_bridge.storeDocTypeDeclaration(nodeId, name, externalId, subset, markup, isComplete);
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
			ElementAnnotation annotation, boolean isNill) throws TLException {
		m_bridge.storeElement(nodeId, prefix, name, depth, annotation, isNill);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
			AttributeMarkup markup, boolean isComplete) throws TLException {
		m_bridge.storeNamespace(nodeId, prefix, uri, depth, markup, isComplete);
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
			int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		m_bridge.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, isComplete);
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_bridge.storeText(nodeId, value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_bridge.storeCData(nodeId, value, depth, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete)
			throws TLException {
		m_bridge.storeComment(nodeId, value, depth, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
			throws TLException {
		m_bridge.storeWhiteSpace(nodeId, value, depth, isComplete);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
			CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		m_bridge.storePI(nodeId, target, value, depth, whiteSpace, isComplete);
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
			int depth, boolean isComplete) throws TLException {
		m_bridge.storeBinary(nodeId, contentType, value, offset, length, depth, isComplete);
	}
}
