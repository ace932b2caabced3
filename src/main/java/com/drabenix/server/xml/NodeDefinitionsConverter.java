package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.datatypes.NodeDefinitionDataExtension;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * The Class NodeDefinitionsConverter converts node definitions into a format
 * that is easier to store.
 * 
 * 
 */
public class NodeDefinitionsConverter {
	/**
	 * The m_node definitions.
	 */
	private NodeDefinitions m_nodeDefinitions;

	/**
	 * Instantiates a new node definitions converter using a schema document.
	 * 
	 * @param runtime
	 *            the runtime
	 * @param startingNdId
	 *            the starting Nd id
	 * @param schemaDocument
	 *            the schema document
	 * @param rootNodeName
	 *            the root node name
	 * @throws TLException
	 */
	public NodeDefinitionsConverter(final QueryRuntime runtime, final NodeDefinitionList startingNdId,
			final Schema schemaDocument, final QName rootNodeName)
			throws TLException {
		// All conversion happens in the constructor; any failure propagates from it and no
		// converter is created.
		buildNodeDefinitionsFromSchemaDocument(runtime, startingNdId, schemaDocument,
				rootNodeName);
	}

	/**
	 * Instantiates a new node definitions converter using a DTD.
	 * 
	 * @param startingNdId
	 *            the starting Nd id
	 * @param dtdDocument
	 *            the dtd document
	 * @param rootNodeName
	 *            the root node name
	 * @throws TLException
	 */
	public NodeDefinitionsConverter(final NodeDefinitionList startingNdId, final DTD dtdDocument,
			final QName rootNodeName) throws TLException {
		// The DTD is compiled and converted here, so a bad DTD or root name fails construction.
		buildNodeDefinitionsFromDtdDocument(startingNdId, dtdDocument, rootNodeName);
	}

	/**
	 * Gets the node definitions.
	 * 
	 * @return the node definitions
	 */
	public NodeDefinitions getNodeDefinitions() {
		// Returns the result built during construction; it is never rebuilt.
		return m_nodeDefinitions;
	}

	/**
	 * Builds the node definitions from schema document.
	 * 
	 * @param runtime
	 *            the runtime
	 * @param startingNdId
	 *            the starting Nd id
	 * @param schemaDocument
	 *            the schema document
	 * @param rootNodeName
	 *            the root node name
	 * @throws TLException
	 */
	private void buildNodeDefinitionsFromSchemaDocument(final QueryRuntime runtime,
			final NodeDefinitionList startingNdId,
			Schema schemaDocument, final QName rootNodeName) throws TLException {
		// The runtime is needed only for the schema path; the DTD path takes none.
		m_nodeDefinitions = populateNodeDefinitionsFromNodeDefinitionList(
			schemaDocument.convertToNodeDefinitionList(runtime, startingNdId, rootNodeName));
	}

	/**
	 * Builds the node definitions from DTD document.
	 * 
	 * @param startingNdId
	 *            the starting Nd id
	 * @param doc
	 *            the DTD to convert
	 * @param rootNodeName
	 *            the root node name
	 * @throws TLException
	 */
	private void buildNodeDefinitionsFromDtdDocument(final NodeDefinitionList startingNdId,
			final DTD doc, final QName rootNodeName) throws TLException {
		m_nodeDefinitions = populateNodeDefinitionsFromNodeDefinitionList(
			doc.convertToNodeDefinitionList(startingNdId, rootNodeName));
	}

	/**
	 * Populates node definitions from the node definitions data objects.
	 * 
	 * @param nds
	 *            the a node definitions list to derive data from
	 * @return the node definitions
	 */
	private static NodeDefinitions populateNodeDefinitionsFromNodeDefinitionList(
			final NodeDefinitionList nds) {
		// An empty list gives an empty NodeDefinitions. Nodes are added in the list's iteration
		// order.
		final NodeDefinitions newNodeDefinitions = new NodeDefinitions();
		final Iterator itr = nds.iterator();
		while (itr.hasNext()) {
			// A new data object is created for each node, so no filled data is shared between
			// entries.
			final NodeDefinitionDataExtension nds_data = new NodeDefinitionDataExtension();
			final NodeDefinition nd = (NodeDefinition) itr.next();
			// The parent is passed as the parent NodeDefinition itself, with its node number,
			// names, type and storage annotation.
			newNodeDefinitions.addNode(nds_data.fillNodeDefinitionData(
					nd.getNodeNumber(), nd
							.getLocalName(), nd.getNamespaceUri(), nd
							.getNodeType(), nd.getSchemaTypeName(), nd
							.getParentNodeDefinition(), nd
							.getStorageAnnotation()));
		}
		return newNodeDefinitions;
	}
}
