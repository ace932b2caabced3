package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeShort;

/** header for the entry in the redo log for create group
 *  for the group name and comment parts.
 *  The group entry will have now a header and the rest od the data
 */
public class GroupRedoHeader extends
		AbstractRedoLogEntryHeader {

    /**
     * base on the following member meta data we can add the meta length of this entry
     * a. length of group name's length
     * b. length of comment's length
     *          total meta data is the sum of the above items
     */
    final static short META_LENGTH = (short)(NativeShort.LENGTH_IN_BYTES  + NativeShort.LENGTH_IN_BYTES );
    
    
	/**
	 * Both hold encoded bytes; null means the part was never set, or was absent from the bytes
	 * read.
	 */
	private byte[]	m_name		= null;
	private byte[]	m_comment	= null;
	
    /**
     * used during marshalling and unmarshalling
     * by transient we mean the field is not to be written to the log and
     * during read must be adjusted for proper offsets into bytes[]
     */
    private transient int 	m_additionalLength	= META_LENGTH;	
    
	
	/**
	 *  default constructor
	 */
	public GroupRedoHeader() {
		this((byte)-1, (byte)-1);
	}
	
	public GroupRedoHeader(byte level, byte operation) {
		super(level, operation);
		// m_headerLength covers the base header plus this class's meta and data bytes; the setters
		// grow it and m_additionalLength together.
		m_headerLength += m_additionalLength;
	}
	
	public String getName() {
		String name = null;
		if(null != m_name) {
			name = toString(m_name);
		}
		return name;
	}

	public String getComment() {
	    String comment = null;
	    if(null != m_comment) {
	        comment = toString(m_comment);
	    }
        return comment;
	}
	
	/**
	  * get the context to write as a byte[]
	  */
	public byte[] getContextToWrite() {
		byte[] toWriteBytes = super.getContextToWrite();
		// Fields go after the base header, so writing starts at the total length minus what this
		// class added. Example: a 20-byte base header plus 9 added bytes gives a start offset of
		// 20.
		int offset = m_headerLength - m_additionalLength;
		// Name before comment; this order must match setContextFromRead.
		offset += writeLengthAndDataShort(m_name, toWriteBytes, offset);
		offset += writeLengthAndDataShort(m_comment, toWriteBytes, offset);				
		return toWriteBytes;
	}
	
	/**
	  * set the context from read bytes
	  */
	public int setContextFromRead(byte[] readBytes, int offset, int length) {
		// Each part is read only while bytes remain, so an entry without a trailing comment leaves
		// it null.
		int nextOffset = super.setContextFromRead(readBytes, offset, length);
		nextOffset = setName(readBytes, nextOffset);
		nextOffset = setComment(readBytes, nextOffset);
		return nextOffset;
	}
	
	public void setName(String theName) {
		// Null or empty input is ignored. Each call adds its byte count, so set the name at most
		// once.
		if(null != theName && theName.length() > 0) {
			m_name = toByteArray(theName);
			m_headerLength += m_name.length;
			m_additionalLength += m_name.length;
		}
	}
	
	public void setComment(String theComment) {
	    if(null != theComment && theComment.length() > 0) {
	        m_comment = toByteArray(theComment);
	        m_headerLength += m_comment.length;
			m_additionalLength += m_comment.length;
	    }
	}
	
	/**
	 * print the values of the HeaderContextReportable fields
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\nname = " + ((null != m_name) ? toString(m_name) : null));
		sb.append("\ncomment = " + ((null != m_comment) ? toString(m_comment) : null));
		return sb.toString();
	}
    
	
	/**
	 * set the name
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setName(byte[] readBytes, int offset) {
		short nameLength = 0;
        // At or past the end of the buffer the name stays unset and the offset is returned
        // unchanged.
        if(offset < readBytes.length) {
    		checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
    		nameLength = getShortValueOfCanonicalForm(readBytes, offset);
    		offset += NativeShort.LENGTH_IN_BYTES;
    		// The length is a signed short; a negative value is rejected here before getBytes is
    		// called.
    		checkLength(readBytes, offset, nameLength);
    		m_name = getBytes(readBytes, offset, nameLength);
    		offset += nameLength;
    	}
        return offset;
	}
	
	/**
	 * set the comment
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setComment(byte[] readBytes, int offset) {
		short commentLength = 0;
        if(offset < readBytes.length) {
            checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
            commentLength = getShortValueOfCanonicalForm(readBytes, offset);
    		offset += NativeShort.LENGTH_IN_BYTES;
    		checkLength(readBytes, offset, commentLength);
    		m_comment = getBytes(readBytes, offset, commentLength);
    		offset += commentLength;
    	}
        return offset;
	}

	private static void checkLength(byte[] readBytes, int offset, int length) {
		// Comparing against readBytes.length - offset avoids the int overflow that offset + length
		// could hit.
		if(length < 0 || offset < 0 || length > readBytes.length - offset) {
			throw new IndexOutOfBoundsException("length " + length + " at offset " + offset + " exceeds " + readBytes.length);
		}
	}
}
