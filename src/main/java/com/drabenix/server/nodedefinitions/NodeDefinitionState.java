package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.util.xml.QName;

/**
 * NodeDefinitionState is the interface used by the NodeDefinition class to implement the NodeType
 * specific state.
 *
 * @see ElementNodeDefinitionState
 * @see AttributeNodeDefinitionState
 * @see BinaryNodeDefinitionState
 */

public interface NodeDefinitionState {

    /**
     * @return boolean true if contentType attribute == string otherwise false
     */
    boolean isContentTyeMatched(String string);

    /**
     * getNodeType returns the type of the NodeDefinition.
     * This is a required field in the NodeDefinitionData object
     *
     * @return NodeTypeType - The type of the NodeDefinition.
     */
    NodeTypeType getNodeType();

    /**
     * getContentType returns the XS data type of the binary NodeDefinition.
     * This is a NodeType-specific field in the NodeDefinitionData object
     *
     * @return String - The XS data type of the binary NodeDefinition.
     */
    String getContentType();

    /**
     * getNodeNumber returns the number of the NodeDefinition.
     * This is a required field in the NodeDefinitionData object
     *
     * @return int - The number of the NodeDefinition.
     */
    int getNodeNumber();

    /**
     * getSchemaType returns the schemType of the NodeDefinition.
     * This is a required field in the NodeDefinitionData object
     *
     * @return QName - The schemType of the NodeDefinition.
     */
    QName getSchemaType();

    /**
     * getParentNodeNumber returns the parent node number of the
     * NodeDefinition. This is a required field in the
     * NodeDefinitionData object
     *
     * @return int - The number of the parent NodeDefinition.
     */
    int getParentNodeNumber();

    /**
     * getRawData returns the raw data of the
     * NodeDefinition. This is a required field in the
     * NodeDefinitionData object
     *
     * @return NodeDefinitionData - The raw data of the NodeDefinition.
     */
    NodeDefinitionData getRawData();
}
