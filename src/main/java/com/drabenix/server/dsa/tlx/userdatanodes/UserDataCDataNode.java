/*
 * Stores each character chunk of a CDATA section as a CDATA meta node one level below the node
 * definition's depth, reusing one meta node for all chunks.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.CDataMetaNode;

public class UserDataCDataNode extends CharacterContentUserDataNode {
    CDataMetaNode m_cdataMetaNode = new CDataMetaNode();

    protected UserDataCDataNode() {
    }

    protected void chunkCharacterContent(NodeOutputSequence nodeSequence, boolean isLast) throws StoreException {
        m_cdataMetaNode.setValue(m_sharedCharSequence);
        // Depth is one deeper than the definition, the same rule the comment and doctype nodes
        // use.
        m_cdataMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
        m_cdataMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
        m_cdataMetaNode.setIsComplete(isLast);
        try {
            // A TLException from the sequence becomes the StoreException that
            // chunkCharacterContent declares.
            nodeSequence.storeCData(m_cdataMetaNode);
        } catch (TLException e) {
            throw new StoreException("Unable to store cdata sections", e);
        }
    }


}
