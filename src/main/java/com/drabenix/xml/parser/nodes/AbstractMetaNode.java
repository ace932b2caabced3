package com.drabenix.xml.parser.nodes;

import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.common.UniqueId;

/**
 * Shared state of the mutable node records: node id, depth, completeness, running id source,
 * type annotation, and the node definitions a writer attaches while storing.
 */
public abstract class AbstractMetaNode implements BaseMetaNode {

	private int m_nodeId;
	private int m_depth;
	private boolean m_isComplete = true;
	private UniqueId m_uniqueId;
	private TypeAnnotation m_typeAnnotation;
	private Object m_fetchedNodeDef;
	private Object m_parentNodeDef;

	/** The node id: the explicitly set one, else the current value of the running id source. */
	public int getNodeId() {
		return m_uniqueId != null ? m_uniqueId.getUniqueId() : m_nodeId;
	}

	public void setNodeId(int nodeId) {
		m_nodeId = nodeId;
		m_uniqueId = null;
	}

	public int getDepth() {
		return m_depth;
	}

	public void setDepth(int depth) {
		m_depth = depth;
	}

	public boolean isComplete() {
		return m_isComplete;
	}

	public void setIsComplete(boolean isComplete) {
		m_isComplete = isComplete;
	}

	/** The running id source, or null when the node id was set directly. */
	public UniqueId getUniqueId() {
		return m_uniqueId;
	}

	public void setUniqueId(UniqueId uniqueId) {
		m_uniqueId = uniqueId;
	}

	public TypeAnnotation getTypeAnnotation() {
		return m_typeAnnotation;
	}

	public void setTypeAnnotation(TypeAnnotation annotation) {
		m_typeAnnotation = annotation;
	}

	/** The node definition a writer found for this node (opaque here). */
	public Object getFetchedNodeDef() {
		return m_fetchedNodeDef;
	}

	public void setFetchedNodeDef(Object nodeDefinition) {
		m_fetchedNodeDef = nodeDefinition;
	}

	/** The node definition of the parent in the writer's current context (opaque here). */
	public Object getParentNodeDefinitionInCurrentContext() {
		return m_parentNodeDef;
	}

	public void setParentNodeDefinitionInCurrentContext(Object nodeDefinition) {
		m_parentNodeDef = nodeDefinition;
	}
}
