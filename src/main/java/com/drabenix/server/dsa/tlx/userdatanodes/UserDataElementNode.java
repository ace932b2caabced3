/*
 * Emits the start of an element. It builds one element meta node with the qualified name, prefix,
 * depth and a new unique id, then stores it; no content is read.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.ElementMetaNode;

public class UserDataElementNode extends PrefixedUserDataNode {
    private String m_localName;
    private ElementMetaNode m_elementMetaNode = new ElementMetaNode();

    /**
     * Usually created through the provider, not by hand.
     */
    protected UserDataElementNode() {
    }

    public void reset() {
        super.reset();
        // Replaced on reset, so no name, prefix or annotation from the earlier use remains.
        m_elementMetaNode = new ElementMetaNode();
    }

    public void storeToOutputSequence(NodeOutputSequence nodeSequence)
            throws FieldReadException, StoreException {
        CharArrayReference prefix;

        // The prefix is fetched before the id is incremented, so a FieldReadException here leaves
        // the id counter unchanged.
        prefix = fetchPrefix();
        m_localName = m_nodeDefinition.getLocalName();

        m_readContext.getCurrentUniqueId().incrementUniqueId();
        m_elementMetaNode.setQName(getFullyQualifiedName(nodeSequence, m_localName));
        m_elementMetaNode.setDepth(m_nodeDefinition.getDepth());
        m_elementMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());

        m_elementMetaNode.setPrefix(prefix);
        // The element is always stored as not nil.
        m_elementMetaNode.setIsNill(false);

        // The type annotation is set after all other fields, and then the node is stored once.
        setTypeAnnotationOnMetaNode(m_elementMetaNode);
        try {
            nodeSequence.storeElement(m_elementMetaNode);
        } catch (TLException e) {
            throw new StoreException("Unable to store element", e);
        }

        // there's no data in an element.
    }

}
