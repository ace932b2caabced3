/*
 * Serializes and parses the index-specific part of a redo log entry header, which follows the base
 * header that the superclass writes and reads. Four strings are kept as byte arrays and written
 * with a short length prefix each. After them come a 4-byte node number and four one-byte flags,
 * in the same order that setContextFromRead consumes them. Each string setter grows both the
 * inherited m_headerLength and m_additionalLength. getContextToWrite finds where this section
 * starts by subtracting one from the other, so strings must be set before the header is written.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

/**
 * A subclass of the abstract redo entry header describing an index
 * operation: the collection uri, full-path, index type and wordlist name
 * of the object, its node number and the index flags.
 *
 */
public class TLXIndexRedoHeader extends AbstractRedoLogEntryHeader {
	
    /**
     * Fixed part of this section: four length prefixes, the 4-byte node number and the four flag
     * bytes. The bytes of each string are added on top as that string is set.
     */
    static final short META_LENGTH =
        (short) (NativeShort.LENGTH_IN_BYTES +
            NativeShort.LENGTH_IN_BYTES +
            NativeShort.LENGTH_IN_BYTES +
            NativeShort.LENGTH_IN_BYTES +
            4 +
            ByteExtension.LENGTH_IN_BYTES +
            ByteExtension.LENGTH_IN_BYTES +
            ByteExtension.LENGTH_IN_BYTES +
            ByteExtension.LENGTH_IN_BYTES);
    
    private byte[]  m_collectionUri = null;
    private byte[]  m_fullPath = null;
    private byte[]  m_indexType = null;
    private byte[]  m_wordlistName = null;
    /**
     * -1 marks a node number that was never set. It also stays -1 when a read runs out of bytes
     * before reaching the node number field.
     */
    private int     m_nodeNumber = -1;
    /**
     * Each flag is one byte. The setters store 1 or 0, and the is... getters treat only 1 as true,
     * so any other byte read from a log reads as false.
     */
    private byte 	m_isCanonicalForm = 0;
    private byte 	m_isSynchronous = 0;
    private byte 	m_isUnique = 0;
    private byte 	m_isUntypedForm = 0;
    /**
     * Current size of this subclass's section: META_LENGTH plus the bytes of every string set so
     * far. getContextToWrite uses it to find where the section starts inside the inherited header
     * length.
     */
    private transient int m_additionalLength = META_LENGTH;
    
    /**
     * Creates an instance with unspecified (-1) level and
     * operation.
     */
    public TLXIndexRedoHeader() {
        // Passes -1 for both level and operation, giving an instance that is later filled by
        // setContextFromRead or the setters.
        this((byte) -1, (byte) -1);
    }
    
    /**
     * Creates an instance of an index operation; assigning
     * its level and operation.
     */
    public TLXIndexRedoHeader(byte level, byte operation) {
        super(level, operation);
        // Adds only the fixed section size here. The string setters later add their own byte
        // counts to both lengths.
        m_headerLength += m_additionalLength;
    }
    
    /**
     * Returns the collection uri of the object being modified. 
     */
    public String getCollectionUri() {
        String collectionUriString = null;
        if (m_collectionUri != null) {
            // Decoded from the stored bytes on each call. Returns null when the uri was never set,
            // was set to an empty string, or was absent from the bytes read.
            collectionUriString = toString(m_collectionUri);
        }
        return collectionUriString;
    }
    
    /**
     * Returns the full-path of the object being modified.
     */
    public String getFullPath() {
        String fullString = null;
        if (m_fullPath != null) {
            fullString = toString(m_fullPath);
        }
        return fullString;
    }
    
    /**
     * Returns the node number of the object being modified.
     */
    public int getNodeNumber() {
    	return m_nodeNumber;
    }
    
    /**
     * Returns the index type of the object being modified.
     */
    public String getIndexType() {
    	String type = null;
        if (m_indexType != null) {
        	type = toString(m_indexType);
        }
        return type;
    }
    
    /**
     * Returns the wordlist name of the object being modified (if provided)
     */
    public String getWordlistName() {
    	String wordlistName = null;
        if (m_wordlistName != null) {
        	wordlistName = toString(m_wordlistName);
        }
        return wordlistName;
    }
    
    /**
     * Returns a flag indicating whether the index value provided is in canonical form
     * or should be treated as one.
     */
    public boolean isCanonical() {
    	// Only a stored byte of exactly 1 counts as true; the other flag getters follow the same
    	// rule.
    	return (m_isCanonicalForm == 1);
    }
    
    /**
     * Returns a flag indicating whether the index update is synchronous.
     */
    public boolean isSynch() {
    	return(m_isSynchronous == 1);
    }

    /**
     * Returns a flag indicating whether there can only be one instance
     * of the index value on the server.
     */
    public boolean isUnique() {
    	return(m_isUnique == 1);
    }
    
    /**
     * Returns a flag indicating whether the index is dynamically typed.
     */
    public boolean isUntyped() {
    	return(m_isUntypedForm == 1);
    }

    public byte[] getContextToWrite() {
        byte[] content = super.getContextToWrite();

        // The superclass fills the base part, and this section starts where it ends. Example: base
        // length B, META_LENGTH M and a 5-byte collection uri give m_headerLength = B+M+5 and
        // m_additionalLength = M+5, so writing starts at B.
        int nextOffset = m_headerLength - m_additionalLength;
        // Each writeLengthAndDataShort call returns the number of bytes it wrote, which advances
        // the offset. The order of fields here must match the read order in setContextFromRead.
        nextOffset += writeLengthAndDataShort(m_collectionUri, content, nextOffset);
        nextOffset += writeLengthAndDataShort(m_fullPath, content, nextOffset);
        nextOffset += writeLengthAndDataShort(m_indexType, content, nextOffset);
        nextOffset += writeLengthAndDataShort(m_wordlistName, content, nextOffset);
        // The node number takes 4 bytes, matching the literal 4 in META_LENGTH and in the private
        // reader.
        nextOffset += writeIntValue(m_nodeNumber, content, nextOffset);
        // The four flags follow as single bytes, in the same order the private readers expect
        // them.
        nextOffset += writeByte(m_isCanonicalForm, content, nextOffset);
        nextOffset += writeByte(m_isSynchronous, content, nextOffset);
        nextOffset += writeByte(m_isUnique, content, nextOffset);
        nextOffset += writeByte(m_isUntypedForm, content, nextOffset);
        return content;
    }
    
    public int setContextFromRead(byte[] context, int offset, int length) {
        // The superclass parses the base header and returns the position just past it. Each
        // private reader below then takes one field and returns the next position, in the order
        // getContextToWrite wrote them.
        int nextPosition = super.setContextFromRead(context, offset, length);
        nextPosition = setCollectionUri(context, nextPosition);
        nextPosition = setFullPath(context, nextPosition);
        nextPosition = setIndexType(context, nextPosition);
        nextPosition = setWordlistName(context, nextPosition);
        nextPosition = setNodeNumber(context, nextPosition);
        nextPosition = setIsCanonical(context, nextPosition);
        nextPosition = setIsSynchronous(context, nextPosition);
        nextPosition = setIsUnique(context, nextPosition);
        nextPosition = setIsUntypedForm(context, nextPosition);
        return nextPosition;
    }
    
    public void setCollectionUri(String l) {
        // Null or empty strings are ignored: the field stays as it was and neither length changes.
        // For example, if toByteArray yields 3 bytes, both m_headerLength and m_additionalLength
        // grow by 3, matching what getContextToWrite will emit.
        if (l != null && l.length() > 0) {
            m_collectionUri = toByteArray(l);
            m_headerLength += m_collectionUri.length;
            m_additionalLength += m_collectionUri.length;
        }
    }
    
    public void setFullPath(String f) {
        if (f != null && f.length() > 0) {
            m_fullPath = toByteArray(f);
            m_headerLength += m_fullPath.length;
            m_additionalLength += m_fullPath.length;
        }
    }
    
    /**
     * The node number has a fixed width, so no length bookkeeping is needed.
     */
    public void setNodeNumber(int n) {
    	m_nodeNumber = n;
    }
    
    public void setIndexType(String t) {
        if (t != null && t.length() > 0) {
        	m_indexType = toByteArray(t);
            m_headerLength += m_indexType.length;
            m_additionalLength += m_indexType.length;
        }
    }
    
    public void setWordlistName(String w) {
        if (w != null && w.length() > 0) {
        	m_wordlistName = toByteArray(w);
            m_headerLength += m_wordlistName.length;
            m_additionalLength += m_wordlistName.length;
        }
    }
    
    public void setIsCanonical(boolean flag) {
    	// Stored as 1 or 0 to fill the one-byte slot written by getContextToWrite.
    	m_isCanonicalForm = (flag) ? (byte) 1 : (byte) 0;
    }
    
    public void setIsSynchronous(boolean flag) {
    	m_isSynchronous = (flag) ? (byte) 1 : (byte) 0;
    }
    
    public void setIsUnique(boolean flag) {
    	m_isUnique = (flag) ? (byte) 1 : (byte) 0;
    }
    
    public void setIsUntypedForm(boolean flag) {
    	m_isUntypedForm = (flag) ? (byte) 1 : (byte) 0;
    }
    
    /**
     * Appends this section's fields to the superclass text, decoding the stored byte arrays. The
     * flags print as their raw byte values.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("\n"+"collection uri = " +
            (m_collectionUri != null ? toString(m_collectionUri) : null));
        buf.append("\n"+"full-path = " +
            (m_fullPath != null ? toString(m_fullPath) : null));
        buf.append("\n"+"index type = " +
            (m_indexType != null ? toString(m_indexType) : null));
        buf.append("\n"+"node number = " + m_nodeNumber);
        buf.append("\n"+"is canonical form = " + m_isCanonicalForm);
        buf.append("\n"+"is synch mode = " + m_isSynchronous);
        buf.append("\n"+"is unique constraint = " + m_isUnique);
        buf.append("\n"+"is untype form = " + m_isUntypedForm);
        return buf.toString();
    }
    
    private int setCollectionUri(final byte[] source, final int offset) {
        int nextPosition = offset;
        // When the position is already at or past the end of the source array, nothing is read.
        // The field keeps its current value and the position comes back unchanged, so a short
        // entry leaves the trailing fields at their defaults.
        if (nextPosition < source.length) {
            // Reads the short length prefix, steps past it, then copies that many content bytes
            // and steps past them too.
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_collectionUri = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
    
    private int setFullPath(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
            // Same prefix-then-bytes layout as the collection uri, read directly after it.
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_fullPath = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
    
    private int setIndexType(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
            // Same length-prefixed layout, read after the full-path.
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_indexType = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
    
    private int setWordlistName(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
            // Last of the four length-prefixed strings; the fixed-width fields follow it.
            short length = getShortValueOfCanonicalForm(source, nextPosition);
            nextPosition += NativeShort.LENGTH_IN_BYTES;
            m_wordlistName = getBytes(source, nextPosition, length);
            nextPosition += length;
        }
        return nextPosition;
    }
    
    private int setNodeNumber(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
            // Copies exactly 4 bytes and decodes them through NativeInteger. Unlike the string
            // readers, this field has no length prefix.
            byte canonical[] = getBytes(source, nextPosition, 4);
            m_nodeNumber = NativeInteger.byteToInt(canonical);
            nextPosition += 4;
        }
        return nextPosition;
    }
    
    private int setIsCanonical(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
        	// The raw byte is copied as is, and isCanonical later compares it against 1.
        	m_isCanonicalForm = source[nextPosition];
            ++nextPosition;
        }
        return nextPosition;
    }
    
    private int setIsSynchronous(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
        	m_isSynchronous = source[nextPosition];
            ++nextPosition;
        }
        return nextPosition;
    }
    
    private int setIsUnique(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
        	m_isUnique = source[nextPosition];
            ++nextPosition;
        }
        return nextPosition;
    }
    
    private int setIsUntypedForm(final byte[] source, final int offset) {
        int nextPosition = offset;
        if (nextPosition < source.length) {
        	m_isUntypedForm = source[nextPosition];
            ++nextPosition;
        }
        return nextPosition;
    }
}
