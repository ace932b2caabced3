/*
 * Wraps another SchemaDefinition and passes each lookup and selector call to it unchanged,
 * returning its results as they are. The class and its methods are not final, so a subclass can
 * override one kind of lookup while every other call still reaches the wrapped definition.
 */
package com.drabenix.xquery.metadata;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;

/**
 * A SchemaDefinition forwarding every call to another one.
 */
public class DelegatingSchemaDefinition implements SchemaDefinition {
	/**
	 * Every method uses it, so a null source makes each call throw NullPointerException.
	 */
	private final SchemaDefinition m_source;

	public DelegatingSchemaDefinition(SchemaDefinition source) {
		m_source = source;
	}

	public MetaNode getRoot() { return m_source.getRoot(); }
	public MetaNode getMetaNode(int handle) { return m_source.getMetaNode(handle); }
	public int getNodeCount() { return m_source.getNodeCount(); }

	/**
	 * The selector methods return void, so any nodes found reach the caller only through the
	 * selector argument, which is handed on as is.
	 */
	public void getMetaNodes(SchemaIterator selector, int axis, QName name, SchemaComponent component, MetaNode context) {
		m_source.getMetaNodes(selector, axis, name, component, context);
	}

	public void getBinaryMetaNodes(SchemaIterator selector, int axis, CharSequence encoding, MetaNode context) {
		m_source.getBinaryMetaNodes(selector, axis, encoding, context);
	}

	public void getChildNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		m_source.getChildNodes(selector, name, component, context);
	}

	/**
	 * orSelf is passed through, so the wrapped definition decides whether the context node itself
	 * is included.
	 */
	public void getDescendantNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
		m_source.getDescendantNodes(selector, name, component, context, orSelf);
	}

	public void getAncestorNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
		m_source.getAncestorNodes(selector, name, component, context, orSelf);
	}

	public void getParentNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		m_source.getParentNodes(selector, name, component, context);
	}

	public void getAttributeNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		m_source.getAttributeNodes(selector, name, component, context);
	}

	public void getSelfNode(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
		m_source.getSelfNode(selector, name, component, context);
	}
}
