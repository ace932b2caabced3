/*
 * Wraps a NodeDefinitionData record and answers node-definition queries by reading from it, while
 * subclasses fix the node type. Two states are equal when their parent node number, node type and
 * content type agree, so node number and schema type play no part in equality or hashing.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.util.xml.QName;

public abstract  class AbstractNodeDefinitionState implements NodeDefinitionState
{

    /**
     * Shared with subclasses and set once by the constructor; every getter here reads through it.
     */
    protected NodeDefinitionData m_nodeData = null;

    /**
     * Constructor.
     *
     * @param nodeData
     */
    protected AbstractNodeDefinitionState(NodeDefinitionData nodeData)
    {
        m_nodeData = nodeData;
    }

    public boolean equals(Object other)
    {
        try {
            // An argument of any other class throws ClassCastException here, which the catch turns
            // into false.
            NodeDefinitionState otherNDS = (NodeDefinitionState) other;

            return ( ( this.getParentNodeNumber()           == otherNDS.getParentNodeNumber()  ) &&
                     ( this.getNodeType().equals( otherNDS.getNodeType() ) ) &&
                     ( this.isContentTyeMatched( otherNDS.getContentType() ) )
                   );
        }
        catch (ClassCastException ce) {
            return false;
        }
    }

    public String getContentType() {
        return m_nodeData.getContentType();
    }

    public int getNodeNumber() {
        return m_nodeData.getNumber();
    }

    public QName getSchemaType() {
        return m_nodeData.getSchemaType();
    }

    public int getParentNodeNumber() {
        return m_nodeData.getParentNode();
    }

    public NodeDefinitionData getRawData() {
        return m_nodeData;
    }

    public NodeTypeType getNodeType() {
        return m_nodeData.getNodeType();
    }

    /**
     * Null-safe comparison: two nulls match, and exactly one null does not.
     */
    public boolean isContentTyeMatched(String contentType) {
        //contentType maybe null
        if (null != getContentType()) {
            return getContentType().equals(contentType);
        }
        else
        {
           return contentType == null;
        }

    }

    public int hashCode() {
        // Example: parent 5 with no content type hashes to 5; with a content type it becomes 155
        // plus that string's hash.
        int h = getParentNodeNumber();
        String ct = getContentType();
        return (ct == null) ? h : 31 * h + ct.hashCode();
    }

}
