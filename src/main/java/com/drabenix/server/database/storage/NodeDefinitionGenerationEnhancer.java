package com.drabenix.server.database.storage;

import com.drabenix.error.server.NodeDefinitionException;
import com.drabenix.error.server.NodeDefinitionGenerationEnhancementException;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.validation.SchemaComponent;

/**
 * <p>The NodeDefinitionGenerationEnhancer
 * is get called back by BaseNodeListConverter in order to enhance the definition
 * of a node.
 */
public interface NodeDefinitionGenerationEnhancer {
    /**
     * Called for each element and attribute before it is allocated, so changes to the data are
     * stored. A thrown exception aborts the build.
     */
    void enhanceGeneratedNodeDefinition(NodeDefinitionData generatedNodeDefinition, SchemaComponent genericSchemaComponent) throws NodeDefinitionGenerationEnhancementException, NodeDefinitionException;
}
