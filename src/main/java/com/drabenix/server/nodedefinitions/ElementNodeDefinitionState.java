/*
 * Specialises the shared node-definition state for element definitions, so getNodeType answers
 * ELEMENT whatever the stored data holds.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;

public class ElementNodeDefinitionState extends AbstractNodeDefinitionState
{

    /**
     * Constructor.
     *
     * @param nodeData
     */
    protected ElementNodeDefinitionState(NodeDefinitionData nodeData)
    {
        super(nodeData);
        // Type code 0 marks element data; checked only with assertions enabled.
        assert(nodeData.getNodeType().getType() == 0);
    }

    public NodeTypeType getNodeType()
    {
        return NodeTypeType.ELEMENT;
    }

}
