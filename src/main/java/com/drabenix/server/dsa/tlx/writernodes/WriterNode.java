/*
 * Base for nodes that stage character data in a content buffer and then store it as entries in the
 * fields a NodeWriteContext supplies. A subclass fills the buffer with the writeToContentBuffer
 * overloads, which track the fill position in m_contentBufferOffset. It then calls
 * storeJunkEntryToDisk or storeUserEntryToDisk. These write a header and the buffer's first length
 * chars as data, then record a meta-data entry for the new entry number. Field failures are
 * rethrown as StoreException with a code for each step, and clearContentBuffer resets the position
 * for the next content.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.server.dsa.tlx.fieldtypes.PrefixTableFieldType;
import com.drabenix.server.dsa.tlx.fieldtypes.UserDataFieldType;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.StoreException;

public abstract class WriterNode {
    protected NodeWriteContext m_writeContext;
    /**
     * Starts true; subclasses clear it through setIsComplete, as TokenWriterNode does in
     * initialize.
     */
    private boolean m_isComplete;
    /**
     * Either a private array or the context's shared one, fixed for the node's lifetime; only the
     * fill position changes.
     */
    protected final char[] m_contentBuffer;
    protected int m_contentBufferOffset;
    /**
     * Passed to getUserDataFieldType when a user-data field is looked up; the constructor sets it
     * to null.
     */
    protected TLSMetaNode m_metaNode;
    
    public WriterNode(NodeWriteContext context) {
        this(context, false);
    }

    public WriterNode(NodeWriteContext context, boolean usesPrivateBuffer) {
        m_writeContext = context;
        m_isComplete = true;
        m_metaNode = null;
        
        // A private buffer is needed when there is no context to supply one. getDesiredBufferSize
        // runs here, during construction, so an override cannot rely on its subclass's fields,
        // which are not yet set.
        if ((context == null) || (usesPrivateBuffer))
            m_contentBuffer = new char[getDesiredBufferSize()];
        else
            m_contentBuffer = m_writeContext.getSharedContentBuffer();
    }
    
    public abstract void writeNode() throws StoreException;
    
    public boolean isComplete() {
        return m_isComplete;
    }
    
    public NodeWriteContext getContext() {
        return m_writeContext;
    }

    /**
     * Counts the chars placed since the last clearContentBuffer.
     */
    public int getDataLength() {
        return m_contentBufferOffset;
    }
    
    public boolean isContentBufferFull() {
        return getDataLength() == m_contentBuffer.length;
    }

    protected void setIsComplete(boolean isComplete) {
        m_isComplete = isComplete;
    }

    protected int writeToContentBuffer(CharArrayReference data) {
        return writeToContentBuffer(data.getArray(), data.getOffset(), data.getLength());
    }

    protected int writeToContentBuffer(CharArrayReference data, int start, int length) {
        return writeToContentBuffer(data.getArray(), start, length);
    }
    
    protected int writeToContentBuffer(char[] data) {
        return writeToContentBuffer(data, 0, data.length);
    }
    
    /**
     * Copies as many chars as still fit and returns that count, so a caller detects truncation by
     * comparing it with length. Example: at offset 60 in a 64-char buffer with length 10, it
     * copies 4 and returns 4. Null data copies nothing and returns 0. The assert requires a free
     * slot before the call.
     */
    protected int writeToContentBuffer(char[] data, int start, int length) {
        assert (m_contentBufferOffset < m_contentBuffer.length);

        int charsWritten = 0;
        
        if (data != null) {
            charsWritten = Math.min(length, m_contentBuffer.length - m_contentBufferOffset);
            System.arraycopy(data, start, m_contentBuffer, m_contentBufferOffset, charsWritten);
            m_contentBufferOffset += charsWritten;
        }

        return charsWritten;
    }
    
    /**
     * Requires one free slot; with asserts off, a full buffer makes the store throw
     * ArrayIndexOutOfBoundsException.
     */
    protected int writeToContentBuffer(char data) {
        assert (m_contentBufferOffset < m_contentBuffer.length);
        
        m_contentBuffer[m_contentBufferOffset++] = data;

        return 1;
    }
    
    /**
     * Only the position is reset; old chars stay until overwritten, and stores read only up to the
     * length they are given.
     */
    protected void clearContentBuffer() {
        m_contentBufferOffset = 0;
    }

    /**
     * The junk entry is written first because the meta-data entry refers to its entry number.
     */
    protected void storeJunkEntryToDisk(
        int type, int flags, int specialJunkFlags, int length,
        int metaFlags) throws StoreException {
        int entryNumber = 
            writeJunkEntry(type, flags, specialJunkFlags, length);

        writeMetaDataJunkEntry(entryNumber, metaFlags);
    }

    /**
     * The prefix is written first so its number can go into the data header and the meta-data
     * entry.
     */
    protected void storeUserEntryToDisk(int fieldNumber, int type, int flags, int specialUserFlags, int length, String prefix, int metaFlags, boolean isFinal) throws StoreException {
        int prefixNumber = writePrefixEntry(prefix);

        int entryNumber = 
            writeUserEntry(
                fieldNumber, type, flags, prefixNumber, specialUserFlags, length, isFinal);

        writeMetaDataUserEntry(fieldNumber, entryNumber, prefixNumber, metaFlags);
    }
    
    protected int writePrefixEntry(String prefix) throws StoreException {
        PrefixTableFieldType prefixTableFieldType = 
            m_writeContext.getPrefixTableFieldType();

        int prefixNumber;
        try {
            prefixNumber = prefixTableFieldType.writePrefixEntry(prefix);
        }
        catch (FieldWriteException cannotWriteException) {
                StoreException e = 
                new StoreException("Could not create prefix entry in the prefix table.", cannotWriteException);
                e.setCode("28018");

            throw e;
        }

        return prefixNumber;
    }

    /**
     * Junk entries are recorded under field number 3 with no prefix.
     */
    protected void writeMetaDataJunkEntry(int entryNumber, int metaFlags) throws StoreException {
        try {
            m_writeContext.getMetaDataFieldType().writeMetaDataEntry(
                3, entryNumber, TLXStorageConstants.NO_PREFIX, metaFlags);

        } catch (FieldWriteException cannotWriteException) {
            StoreException e = 
                new StoreException("Could not create meta-data entry for junk field.", cannotWriteException);
            e.setCode("28019");

            throw e;
        }
    }

    protected void writeMetaDataUserEntry(
        int fieldNumber, int userDataEntryNumber, int userDataPrefixNumber, int metaFlags) throws StoreException {

        try {
            m_writeContext.getMetaDataFieldType().writeMetaDataEntry(
                fieldNumber, userDataEntryNumber, userDataPrefixNumber, metaFlags);

        } catch (FieldWriteException cannotWriteException) {
            StoreException e = 
                new StoreException(
                    "Could not create meta-data entry for user field.", cannotWriteException);
            e.setCode("28020");

            throw e;
        }
    }
    
    protected int writeJunkEntry(
        int type, int flags, int specialJunkFlags, int length) throws StoreException {
        try {
            UserDataFieldType junkFieldType = 
                m_writeContext.getJunkDataFieldType();

            // Each junk header takes a fresh instance number from the context, and the data is
            // always marked final.
            junkFieldType.writeHeader(
                type, flags, 
                m_writeContext.getNextInstanceNumber(),
                -1, specialJunkFlags);
            
            int entryNumber = junkFieldType.writeData(m_contentBuffer, 0, length, true);
            return entryNumber;
        } catch (FieldWriteException cannotWriteException) {
            StoreException e = 
                new StoreException("Could not write junk entry.", cannotWriteException);
            e.setCode("28021");
                
            throw e;
        }
    }
    
    protected int writeUserEntry(
        int fieldNumber, int type, int flags, int prefixNumber,
        int specialUserFlags, int length, boolean isFinal) throws StoreException {
        try {
            UserDataFieldType userDataFieldType = m_writeContext.getUserDataFieldType(fieldNumber, m_metaNode);

            // Takes a fresh instance number from the context and puts the prefix number in the
            // header.
            userDataFieldType.writeHeader(
                type, flags, m_writeContext.getNextInstanceNumber(), prefixNumber, specialUserFlags);
            
            int entryNumber = userDataFieldType.writeData(m_contentBuffer, 0, length, isFinal);
            return entryNumber;
        } catch (FieldReadException cannotReadException) {
            StoreException e = 
                new StoreException(
                    "Could not access user-data field at field number " +
                    fieldNumber, cannotReadException);
            e.setCode("28016");
            e.setArgs(new Object[]{new Integer(fieldNumber)});
                
            throw e;
        } catch (FieldWriteException cannotWriteException) {
            StoreException e = 
                new StoreException(
                    "Could not write user entry.", cannotWriteException);
            e.setCode("28017");
                
            throw e;
        }
    }

    /**
     * Maps a double quote to 0 and a single quote to 1, one bit each, so callers can pack several
     * quote types into one flag; any other char trips the assert and otherwise yields 0.
     */
    protected int getQuoteType(int quoteChar) {
        // Set the quote type.
        if (quoteChar == '\"')
            return 0;
        else if (quoteChar == '\'')
            return 1;
        else {
            assert (false) : "Unknown quote character.";
            return 0;
        }
    }

    protected int getDesiredBufferSize() {
        // Default size of a private content buffer; TokenWriterNode
        // asks for a much smaller one.
        
        return 32766;
    }
}
