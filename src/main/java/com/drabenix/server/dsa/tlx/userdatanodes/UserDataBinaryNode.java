/*
 * Copies a node's binary content from the user data's input stream to the output sequence in
 * 4096-byte chunks. Each chunk is stored as a binary meta node marked incomplete, and one empty
 * chunk marked complete follows them.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;

import java.io.IOException;
import java.io.InputStream;

public class UserDataBinaryNode extends UserDataNode {
    /**
     * One meta node is reused for every chunk.
     */
    private BinaryMetaNode m_binaryMetaNode = new BinaryMetaNode();
    private static final int CONTENT_BUFFER_SIZE = 4096;

    public void storeToOutputSequence(NodeOutputSequence theNodeOutputSequence) throws FieldReadException, StoreException {
        m_binaryMetaNode.setDepth(m_nodeDefinition.getDepth());
        // Unlike the character-content nodes, this node does not increment the unique id; the
        // current id is used as it is.
        m_binaryMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());

        InputStream userDataStream = m_userData.getBinaryContent();

        int offset = 0;
        int actualBytes = 0;
        byte buffer[] = new byte[CONTENT_BUFFER_SIZE];
        try {
            // Each chunk's length is the count actually read. For example, a 10000-byte stream
            // whose reads fill the buffer gives 4096, 4096 and 1808, then the empty final chunk.
            actualBytes = userDataStream.read(buffer);
            while (actualBytes != -1) {
                m_binaryMetaNode.setIsComplete(false);
                m_binaryMetaNode.setValue(buffer);
                m_binaryMetaNode.setOffset(0);
                m_binaryMetaNode.setLength(actualBytes);
                theNodeOutputSequence.storeBinary(m_binaryMetaNode);
                actualBytes = userDataStream.read(buffer);
            }

            m_binaryMetaNode.setIsComplete(true);
            // The final chunk keeps the last buffer as its value, but with a length of 0 it
            // carries no bytes.
            m_binaryMetaNode.setLength(0);
            theNodeOutputSequence.storeBinary(m_binaryMetaNode);
        }
        catch (IOException ex) {
            // Read errors and store errors are both wrapped in a StoreException. The
            // character-content nodes instead report read errors as a FieldReadException.
            throw new StoreException("error in reading data from the input stream.", ex);
        }
        catch (TLException tlx) {
            throw new StoreException("error in storing the binary data to the output sequence.", tlx);
        }
    }
}
