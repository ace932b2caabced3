/*
 * Emits a namespace declaration as an attribute meta node through storeNamespace. It repeats the
 * attribute node's chunked read of character content, but names the attribute after xmlns. With a
 * prefix, the meta prefix is xmlns and the QName is built from the chunk and the prefix; without
 * one, the name is plain xmlns. Errors are reported as in the attribute node.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;

import java.io.IOException;
import java.io.Reader;

public class UserDataNamespaceNode extends UserDataAttributeNode {
    /**
     * Shared name and prefix text for every namespace declaration.
     */
    public static final CharArrayReference XMLNS = new CharString("xmlns");


    public void storeToOutputSequence(NodeOutputSequence nodeSequence)
            throws FieldReadException, StoreException {
        CharArrayReference prefix;
        char quoteChar;
        Reader contentReader;
        int readSize;
        int offset;

        // Unlike the attribute node, no QName is taken from the node definition; the name is built
        // for each chunk below.
        prefix = fetchPrefix();
        quoteChar = m_metaData.getExtraFlagAsQuoteChar();

        contentReader = m_userData.getCharacterContent();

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

                // The QName is rebuilt for each chunk because the prefixed form puts the current
                // chunk's sequence in the first argument, the namespace slot, and the prefix in
                // the local name slot.
                if (prefix != null) {
                    m_attributeMetaNode.setPrefix(XMLNS);
                    m_attributeMetaNode.setQName(new QName(m_sharedCharSequence, prefix));
                } else {
                    // With no prefix, this is a default namespace declaration: no namespace and
                    // the local name xmlns.
                    m_attributeMetaNode.setPrefix(null);
                    // TODO: the null prefix for attributes should be a shared instance.
                    m_attributeMetaNode.setQName(new QName(null, XMLNS));
                }

                m_attributeMetaNode.setValue(m_sharedCharSequence);
                m_attributeMetaNode.setQuoteType(quoteChar);
                m_attributeMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
                m_attributeMetaNode.setDepth(m_nodeDefinition.getDepth());
                m_attributeMetaNode.setIsComplete(readSize == -1);

                setTypeAnnotationOnMetaNode(m_attributeMetaNode);
                // Stored through storeNamespace rather than storeAttribute, with the same
                // completion rule: only the last, empty chunk is complete.
                nodeSequence.storeNamespace(m_attributeMetaNode);
            } while (readSize != -1);


        } catch (IOException e) {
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
