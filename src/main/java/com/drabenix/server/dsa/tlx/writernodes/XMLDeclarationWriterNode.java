/*
 * Serializes the parts of an XML declaration into the content buffer and stores them as one junk
 * entry. initialize must supply the declaration node before writeNode runs. writeNode writes the
 * version, then a space and the encoding, then a space and the standalone data, each only when
 * present. It packs each part's quote style into the entry's meta flags.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;

public class XMLDeclarationWriterNode extends WriterNode {
    private XMLDeclarationMetaNode m_wrappedNode;
    
    public XMLDeclarationWriterNode(NodeWriteContext context) {
        super(context);
    }

    public void initialize(XMLDeclarationMetaNode wrappedNode) {
        m_wrappedNode = wrappedNode;
    }
    
    public void writeNode() throws StoreException {
        writeXMLDeclarationVersion();
        writeXMLDeclarationEncoding();
        writeXMLDeclarationStandAloneFlag();
        
        // The length covers everything appended since the buffer was last cleared.
        int length = getDataLength();

        storeJunkEntryToDisk(0, 0, 0, length, createExtraFlag());
    }
    
    private void writeXMLDeclarationVersion() {
        assert(m_wrappedNode.getVersionData() != null);
        
        // The overload with start and length indexes the raw array, so the reference's own offset
        // is passed.
        writeToContentBuffer(
            m_wrappedNode.getVersionData(), 
            m_wrappedNode.getVersionData().getOffset(), 
            m_wrappedNode.getVersionData().getLength());
    }
    
    private void writeXMLDeclarationEncoding() {
        if (m_wrappedNode.getEncodingData() != null) {
            writeToContentBuffer(' ');
            writeToContentBuffer(
                m_wrappedNode.getEncodingData(), 
                m_wrappedNode.getEncodingData().getOffset(), 
                m_wrappedNode.getEncodingData().getLength());
        }
    }
    
    private void writeXMLDeclarationStandAloneFlag() {
        if (m_wrappedNode.getStandAloneData() != null) {
            writeToContentBuffer(' ');
            writeToContentBuffer(
                m_wrappedNode.getStandAloneData(), 
                m_wrappedNode.getStandAloneData().getOffset(), 
                m_wrappedNode.getStandAloneData().getLength());
        }
    }
    
    /**
     * Bit 0 holds the version quote type, bit 1 the encoding's and bit 2 the standalone's; absent
     * parts leave their bit at 0. Example: version in single quotes, encoding in double and
     * standalone in single give 1 + 0 + 4 = 5.
     */
    private int createExtraFlag() {
        int extraFlag = 0;
        
        // Set the version quote type.
        extraFlag += getQuoteType(m_wrappedNode.getVersionQuoteType());
        
        // Set the quote type.
        if (m_wrappedNode.getEncodingData() != null)
            extraFlag += (getQuoteType(m_wrappedNode.getEncodingQuoteType()) << 1);
        
        // Set the quote type.
        if (m_wrappedNode.getStandAloneData() != null)
            extraFlag += (getQuoteType(m_wrappedNode.getStandAloneQuoteType()) << 2);
        
        return extraFlag;
    }
}
