/*
 * Streams a node's character content out in chunks no larger than the shared char buffer. Each
 * chunk is exposed through the shared char sequence and handed to the subclass's
 * chunkCharacterContent, which stores it. The call is flagged complete only on the last pass,
 * after the reader is exhausted.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;

import java.io.IOException;
import java.io.Reader;

public abstract class CharacterContentUserDataNode extends UserDataNode {

    /**
     * @see UserDataNode#storeToOutputSequence(NodeOutputSequence)
     */
    public void storeToOutputSequence(NodeOutputSequence nodeSequence)
            throws FieldReadException, StoreException {
        Reader contentReader;
        contentReader = m_userData.getCharacterContent();

        int readSize;
        int offset = 0;
        // One new unique id covers the whole node, and every chunk is stored under it.
        m_readContext.getCurrentUniqueId().incrementUniqueId();
        try {
            do {
                // After Reader.read returns -1, that pass still calls chunkCharacterContent with
                // an empty sequence, so the subclass can mark the node complete. For example,
                // 10000 chars read through a 4096-char buffer that is filled each time give chunks
                // of 4096, 4096 and 1808, then an empty final chunk.
                readSize = contentReader.read(m_sharedCharBuffer, 0, m_sharedCharBuffer.length);
                offset = 0;

                if (readSize < 0) {
                    m_sharedCharSequence.reposition(offset, 0);
                } else {
                    m_sharedCharSequence.reposition(offset, readSize);
                }

                try {
                    chunkCharacterContent(nodeSequence, readSize == -1);
                } catch (TLException e) {
                    throw new StoreException("Unable to chunk character content", e);
                }
            } while (readSize != -1);
        } catch (IOException e) {
            // The id attached to the exception is the one incremented above, which identifies the
            // node that failed.
            FieldReadException fre = new FieldReadException(e);
            fre.setArguments(m_readContext.getCurrentUniqueId().getUniqueId());
            throw fre;
        }
    }



    protected abstract void chunkCharacterContent(NodeOutputSequence nodeSequence, boolean isComplete)
            throws TLException;

}
