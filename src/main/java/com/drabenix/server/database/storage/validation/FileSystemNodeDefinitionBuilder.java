/*
 * Node definition builder that always creates new definitions through the shared
 * NodeValidationOutputSequence and never looks up existing ones in the node definition list. When
 * a set completes, it resets the sequence and caches its results, and it does nothing after
 * errors.
 */
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xquery.QueryRuntime;

public class FileSystemNodeDefinitionBuilder implements NodeDefinitionBuilder {
    private final NodeValidationOutputSequence m_nodeValidationOutputSequence;

    public FileSystemNodeDefinitionBuilder(NodeValidationOutputSequence nodeValidationOutputSequence) {
        m_nodeValidationOutputSequence = nodeValidationOutputSequence;
    }

    public NodeDefinition buildElementNode(ElementMetaNode elementMetaNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException {
        // The nodeDefinitionList argument is ignored; every call builds a new definition.
        return m_nodeValidationOutputSequence.buildElementNode(elementMetaNode, parent);


    }

    public NodeDefinition buildAttributeNode(AttributeMetaNode attributeMetaNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException {
        // As with elements, the list is not consulted and a new attribute definition is always
        // built.
        return m_nodeValidationOutputSequence.buildAttributeNode(attributeMetaNode, parent);
    }

    /**
     * Resets the {@link #m_nodeValidationOutputSequence} and caches its results once a set is complete.
     */
    public void onSetCompletion(QueryRuntime runtime) throws TLException {
        m_nodeValidationOutputSequence.resetAndCache();
    }

    /**
     * This is a no-op for the FileSystemNodeDefinitionBuilder.
     */
    public void refreshOnError(QueryRuntime runtime) throws TLException {
    }
}
