/*
 * Node definition builder that reuses an existing definition from the node definition list when
 * one matches the name, parent and node type, and builds a new one through the shared
 * NodeValidationOutputSequence only when the lookup fails. When a set completes, the sequence is
 * locked and saved with the query runtime, and after errors it is told to refresh, so new
 * definitions persist per completed set.
 */
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xquery.QueryRuntime;

public class NativeNodeDefinitionBuilder implements NodeDefinitionBuilder {
    private final NodeValidationOutputSequence m_nodeValidationOutputSequence;

    public NativeNodeDefinitionBuilder(NodeValidationOutputSequence nodeValidationOutputSequence) {
        m_nodeValidationOutputSequence = nodeValidationOutputSequence;
    }

    public NodeDefinition buildElementNode(ElementMetaNode elementNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException {
        NodeDefinition placed;
        try {
            // The lookup is keyed on the element's QName, the parent definition and the ELEMENT
            // type, so the same name under a different parent counts as a different definition.
            placed = nodeDefinitionList.get(elementNode.getQName(), parent, NodeTypeType.ELEMENT, null);
        } catch (NodeDefinitionNotFoundException ex){
            // Only a not-found result falls through to building; any other lookup failure
            // propagates to the caller.
            placed = m_nodeValidationOutputSequence.buildElementNode(elementNode, parent);
        }
        return placed;
    }

    public NodeDefinition buildAttributeNode(AttributeMetaNode attributeNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException {
        NodeDefinition placed;
        try {
            // Same lookup as for elements but with the ATTRIBUTE type, so an element and an
            // attribute with the same name never match each other.
            placed = nodeDefinitionList.get(attributeNode.getQName(), parent, NodeTypeType.ATTRIBUTE, null);
        } catch (NodeDefinitionNotFoundException ex){
            placed = m_nodeValidationOutputSequence.buildAttributeNode(attributeNode, parent);
        }
        return placed;
    }

    public void onSetCompletion(QueryRuntime runtime) throws TLException {
        // Persists the definitions built during the set, using the runtime passed in.
        m_nodeValidationOutputSequence.lockAndSave(runtime);
    }

    /**
     * Lets the {@link #m_nodeValidationOutputSequence} refresh itself after a failure.
     *
     * @throws TLException if theres is a failure in resetting the internals.
     */
    public void refreshOnError(QueryRuntime runtime) throws TLException {
        m_nodeValidationOutputSequence.refreshOnError(runtime);
    }
}
