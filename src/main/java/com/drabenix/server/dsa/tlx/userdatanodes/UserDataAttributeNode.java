/*
 * Emits an attribute node to a NodeOutputSequence. The qualified name, prefix and quote character
 * are fixed once per call. The attribute value is then read from the user data's character reader
 * in buffer-sized chunks, and each chunk is stored as an attribute meta node under the same unique
 * id. The final pass comes after the reader is exhausted; its value is empty and it is marked
 * complete.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;

import java.io.IOException;
import java.io.Reader;

public class UserDataAttributeNode extends PrefixedUserDataNode {
    /**
     * Package-private, so the namespace subclass in this package fills the same meta node.
     */
    AttributeMetaNode m_attributeMetaNode = new AttributeMetaNode();

    /**
     * Usually created through the provider, not by hand.
     */
    protected UserDataAttributeNode() {
    }

    public void reset() {
        super.reset();
        // A fresh meta node on reset, so values set during the previous use do not carry over.
        m_attributeMetaNode = new AttributeMetaNode();
    }

    public void storeToOutputSequence(NodeOutputSequence nodeSequence) throws FieldReadException, StoreException {
        QName qName;
        CharArrayReference prefix;
        String localName;
        char quoteChar;
        Reader contentReader;
        int readSize;
        int offset;

        localName = m_nodeDefinition.getLocalName();
        // Name and prefix are resolved before any content is read. fetchPrefix may load the shared
        // prefix table and throw a FieldReadException.
        qName = getFullyQualifiedName(nodeSequence, localName);

        prefix = fetchPrefix();
        quoteChar = m_metaData.getExtraFlagAsQuoteChar();

        contentReader = m_userData.getCharacterContent();

        // One unique id for the attribute, shared by all of its chunks.
        m_readContext.getCurrentUniqueId().incrementUniqueId();
        try {
            do {
                readSize = contentReader.read(m_sharedCharBuffer, 0, m_sharedCharBuffer.length);
                offset = 0;

                if (readSize < 0) {
                    m_sharedCharSequence.reposition(offset, 0);
                } else {
                    m_sharedCharSequence.reposition(offset, readSize);
                }

                // Name, prefix, quote type and depth are set again on each chunk, though their
                // values do not change between passes.
                m_attributeMetaNode.setQName(qName);
                m_attributeMetaNode.setPrefix(prefix);

                m_attributeMetaNode.setValue(m_sharedCharSequence);
                m_attributeMetaNode.setQuoteType(quoteChar);
                m_attributeMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
                m_attributeMetaNode.setDepth(m_nodeDefinition.getDepth());
                // True only on the pass after Reader.read returned -1. For example, a value that
                // fits in one buffer is stored twice: first with its text and not complete, then
                // empty and complete.
                m_attributeMetaNode.setIsComplete(readSize == -1);

                setTypeAnnotationOnMetaNode(m_attributeMetaNode);
                nodeSequence.storeAttribute(m_attributeMetaNode);
            } while (readSize != -1);
        } catch (IOException e) {
            // Read failures and storage failures both come out as a FieldReadException tagged with
            // the attribute's unique id.
            FieldReadException fre = new FieldReadException(e);
            fre.setArguments(m_attributeMetaNode.getUniqueId().getUniqueId());
            throw fre;
        } catch (TLException e) {
            FieldReadException fre = new FieldReadException(e);
            fre.setArguments(m_attributeMetaNode.getUniqueId().getUniqueId());
            throw fre;
        }
    }

}
