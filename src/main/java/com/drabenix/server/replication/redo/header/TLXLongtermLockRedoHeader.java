/*
 * Serializes and parses the long-term lock part of a redo log entry header, which follows the base
 * header that the superclass handles. A document uri and a user id are each written as a short
 * length prefix followed by their bytes, and read back in that same order. Both setters grow the
 * inherited header length and m_additionalLength. getContextToWrite subtracts the second from the
 * first to find where this section begins.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeShort;

/**
 * A subclass of the abstract redo entry header for long-term locks,
 * describing the document uri and the user id.
 *
 */
public class TLXLongtermLockRedoHeader extends AbstractRedoLogEntryHeader {
    
    /**
     * Covers only the two length prefixes. The string bytes are added as each value is set.
     */
    static final short META_LENGTH =
        (short) (
        NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES);
    
    private byte[]  m_documentUri = null;
    private byte[]  m_userId = null;
    /**
     * Size of this section so far: META_LENGTH plus the bytes of each string set.
     */
    private transient int m_additionalLength = META_LENGTH;
    
    /**
     * Creates an instance of a longterm lock operation with unspecified
     * (-1) level and operation.
     */
    public TLXLongtermLockRedoHeader() {
        this((byte) -1, (byte) -1);
    }
    
    /**
     * Creates an instance of a longterm lock operation; assigning
     * its level and operation.
     */
    public TLXLongtermLockRedoHeader(byte level, byte operation) {
        super(level, operation);
        m_headerLength += m_additionalLength;
    }
    
    public String getDocumentUri() {
        String uri = null;
        if (m_documentUri != null) {
            uri = toString(m_documentUri);
        }
        return uri;
    }
    
    /**
     * Decodes the stored user id bytes. Returns null when no id was set or read.
     */
    public String getUserName() {
        String userId = null;
        if (m_userId != null) {
            userId = toString(m_userId);
        }
        return userId;
    }
    
    public byte[] getContextToWrite() {
        byte[] content = super.getContextToWrite();
        
        // Start of this section: the total header length minus this section's size, which is where
        // the superclass part ends.
        int nextOffset = m_headerLength - m_additionalLength;
        nextOffset += writeLengthAndDataShort(m_documentUri, content, nextOffset);
        nextOffset += writeLengthAndDataShort(m_userId, content, nextOffset);
        return content;
    }
    
    public int setContextFromRead(byte[] context, int offset, int length) {
        int nextPosition = super.setContextFromRead(context, offset, length);
        // Reads the fields back in the order they were written: document uri, then user id.
        nextPosition = setDocumentUri(context, nextPosition);
        nextPosition = setUserId(context, nextPosition);
        return nextPosition;
    }
    
    public void setDocumentUri(String u) {
        // Null or empty values are ignored. Otherwise the byte count is added to both lengths, so
        // the written header has room for it.
        if (u != null && u.length() > 0) {
            m_documentUri = toByteArray(u);
            m_headerLength += m_documentUri.length;
            m_additionalLength += m_documentUri.length;
        }
    }
    
    public void setUserId(String u) {
        if (u != null && u.length() > 0) {
            m_userId = toByteArray(u);
            m_headerLength += m_userId.length;
            m_additionalLength += m_userId.length;
        }
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("\n"+"document-uri = " +
            (m_documentUri != null ? toString(m_documentUri) : null));
        buf.append("\n"+"user-name = " +
            (m_userId != null ? toString(m_userId) : null));
        return buf.toString();
    }
    
    private int setDocumentUri(final byte[] source, final int offset) {
        int nextPosition = offset;
        // Past the end of the source array nothing is read. The position is returned unchanged and
        // the field keeps its value.
        if (nextPosition < source.length) {
            // Reads the short length prefix, then copies that many bytes of content.
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_documentUri = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
    
    private int setUserId(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_userId = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
}
