/*
 * Chooses the NodeDefinitionState implementation for a definition from the numeric code of its
 * node type, creating a new state object on each call.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;

public class NodeDefinitionStateFactory {

    public NodeDefinitionStateFactory() {
        super();
    }

    public static NodeDefinitionState getState(final NodeDefinitionData node) {

        // Node type codes: 2 = binary, 0 = element, 1 = attribute
        if (node.getNodeType().getType() == 2) {
            return new BinaryNodeDefinitionState(node);

        } else if (node.getNodeType().getType() == 0) {
            return new ElementNodeDefinitionState(node);

        } else if (node.getNodeType().getType() == 1) {
            return new AttributeNodeDefinitionState(node);

        }

        // With assertions disabled, an unknown code returns null.
        assert false : "Illegal node type for node definition: "
                       + node.getNodeType().toString();
        return null;
    }
}
