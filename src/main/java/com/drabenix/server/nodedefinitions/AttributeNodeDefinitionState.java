/*
 * Specialises the shared node-definition state for attribute definitions, so getNodeType answers
 * ATTRIBUTE whatever the stored data holds.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;

public class AttributeNodeDefinitionState extends AbstractNodeDefinitionState
{

    /**
     * Constructor.
     *
     * @param nodeData
     */
    protected AttributeNodeDefinitionState(NodeDefinitionData nodeData)
    {
        super(nodeData);
        // Type code 1 marks attribute data; checked only with assertions enabled.
        assert(nodeData.getNodeType().getType() == 1);
    }

    public NodeTypeType getNodeType()
    {
        return NodeTypeType.ATTRIBUTE;
    }

}
