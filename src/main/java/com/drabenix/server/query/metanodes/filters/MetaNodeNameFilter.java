/*
 * Filters metanodes by qualified name: a null filter name accepts all, SchemaDefinition.ANY
 * accepts by node type, and otherwise namespace and local name must each match exactly or be the
 * wildcard.
 */
package com.drabenix.server.query.metanodes.filters;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;

public class MetaNodeNameFilter implements MetaNodeFilter {

	/**
	 * Either part of the filter name equal to this matches any value in that part.
	 */
	public final static CharString WILDCARD = new CharString("*");

	private final QName m_nameToFilterAgainst;

	public MetaNodeNameFilter(final QName nameToFilterAgainst) {
		m_nameToFilterAgainst = nameToFilterAgainst;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {

		if (m_nameToFilterAgainst == null) {
			return true;
		}

		// any name: accept node types 1 and 2 (element, attribute)
		if (SchemaDefinition.ANY.equals(m_nameToFilterAgainst)) {
			return 1 == metaNode.getNodeType() ||
				   2 == metaNode.getNodeType();
		}

		final QName metaNodeName = metaNode.getName();

		return qnameNamespacePassesFilter(metaNodeName) &&
			   qnameLocalNamePassesFilter(metaNodeName);

	}

	private boolean qnameNamespacePassesFilter(final QName metaNodeName) {
		// A filter with no namespace accepts only nodes that also have none; the wildcard does not
		// apply here.
		if (m_nameToFilterAgainst.getNamespaceURI() == null) {
			return metaNodeName.getNamespaceURI() == null;
		}
		// E.g. a filter with a wildcard namespace and local name "item" accepts "item" from any
		// namespace, while a filter naming one namespace rejects the same name elsewhere.
		return (m_nameToFilterAgainst.getNamespaceURI().equals(WILDCARD) ||
				m_nameToFilterAgainst.getNamespaceURI().equals(metaNodeName.getNamespaceURI()));
	}

	private boolean qnameLocalNamePassesFilter(final QName metaNodeName) {
		// Same null rule for local names: null matches only null.
		if (m_nameToFilterAgainst.getLocalName() == null) {
			return metaNodeName.getLocalName() == null;
		}
		return (m_nameToFilterAgainst.getLocalName().equals(WILDCARD) ||
				m_nameToFilterAgainst.getLocalName().equals(metaNodeName.getLocalName()));
	}

}
