/*
 * Stores each character chunk of a comment as a comment meta node one level below the node
 * definition's depth. The base class drives the chunking and sets isLast on the final, empty
 * chunk.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.CommentMetaNode;

public class UserDataCommentNode extends CharacterContentUserDataNode {
    private CommentMetaNode m_commentMetaNode = new CommentMetaNode();


    protected UserDataCommentNode() {
    }

    protected void chunkCharacterContent(NodeOutputSequence nodeSequence, boolean isLast) throws StoreException {
        m_commentMetaNode.setValue(m_sharedCharSequence);
        m_commentMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
        // Every chunk carries the id that the base class incremented once, before the first read.
        m_commentMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
        m_commentMetaNode.setIsComplete(isLast);
        try {
            // Failures from the sequence are rethrown as a StoreException.
            nodeSequence.storeComment(m_commentMetaNode);
        } catch (TLException e) {
            throw new StoreException("Unable to store comment", e);
        }
    }

}
