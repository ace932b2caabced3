/*
 * Specialises the shared node-definition state for binary definitions, so getNodeType answers
 * BINARY whatever the stored data holds.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;

public class BinaryNodeDefinitionState extends AbstractNodeDefinitionState
{

    /**
     * Constructor.
     *
     * @param nodeData
     */
    protected BinaryNodeDefinitionState(NodeDefinitionData nodeData)
    {
        super(nodeData);
        // Type code 2 marks binary data; checked only with assertions enabled.
        assert(nodeData.getNodeType().getType() == 2);
    }

    public NodeTypeType getNodeType()
    {
        return NodeTypeType.BINARY;
    }

}
