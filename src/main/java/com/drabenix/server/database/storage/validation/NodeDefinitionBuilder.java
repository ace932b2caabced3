/*
 * Contract for turning parsed element and attribute meta nodes into node definitions under a
 * parent, plus callbacks for when a set of documents completes and when processing fails.
 */
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xquery.QueryRuntime;

public interface NodeDefinitionBuilder {
    /**
     * Returns the definition to use for the element under the given parent; implementations may
     * reuse one from the list or create a new one.
     */
    NodeDefinition buildElementNode(ElementMetaNode elementNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException;
    NodeDefinition buildAttributeNode(AttributeMetaNode attributeNode, NodeDefinition parent, NodeDefinitionList nodeDefinitionList) throws TLException;
    /**
     * Called once a set is complete, so that implementations can save or cache what they built.
     */
    void onSetCompletion(QueryRuntime runtime) throws TLException;
    /**
     * Called after a failure so that implementations can reset their internal state.
     */
    void refreshOnError(QueryRuntime runtime) throws TLException;
}
