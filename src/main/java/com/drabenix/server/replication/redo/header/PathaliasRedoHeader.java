package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeShort;

/** header for the entry in the redo log for create pathalias
 *  for the pathalias name and the actual path.
 *  The pathalias entry will have now a header and the rest od the data
 */
public class PathaliasRedoHeader extends
		AbstractRedoLogEntryHeader {

    /**
     * base on the following member meta data we can add the meta length of this entry
     * a. length of pathalias name's length
     * b. length of path's length
     *          total meta data is the sum of the above items
     */
    final static short META_LENGTH = (short)(NativeShort.LENGTH_IN_BYTES  + NativeShort.LENGTH_IN_BYTES);
    
    
	/**
	 * Both hold encoded bytes; null means the part was never set, or was absent from the bytes
	 * read.
	 */
	private byte[]	m_alias		= null;
	private byte[]	m_path	= null;
	
    /**
     * used during marshalling and unmarshalling
     * by transient we mean the field is not to be written to the log and
     * during read must be adjusted for proper offsets into bytes[]
     */
    private transient int 	m_additionalLength	= META_LENGTH;	
    
	
	/**
	 *  default constructor
	 */
	public PathaliasRedoHeader() {
		this((byte)-1, (byte)-1);
	}
	
	public PathaliasRedoHeader(byte level, byte operation) {
		super(level, operation);
		// m_headerLength includes this class's meta and data bytes; setAlias and setPath grow it
		// together with m_additionalLength.
		m_headerLength += m_additionalLength;
	}
	
	public String getAlias() {
		String name = null;
		if(null != m_alias) {
			name = toString(m_alias);
		}
		return name;
	}

	public String getPath() {
	    String path = null;
	    if(null != m_path) {
	        path = toString(m_path);
	    }
        return path;
	}
	
	/**
	  * get the context to write as a byte[]
	  */
	public byte[] getContextToWrite() {
		byte[] toWriteBytes = super.getContextToWrite();
		// The alias and path go after the base header. Example: a 20-byte base header plus 12
		// added bytes gives a start offset of 20.
		int offset = m_headerLength - m_additionalLength;
		// Alias before path; this order must match setContextFromRead.
		offset += writeLengthAndDataShort(m_alias, toWriteBytes, offset);
		offset += writeLengthAndDataShort(m_path, toWriteBytes, offset);				
		return toWriteBytes;
	}
	
	/**
	  * set the context from read bytes
	  */
	public int setContextFromRead(byte[] readBytes, int offset, int length) {
		// A missing trailing path leaves m_path null instead of failing.
		int nextOffset = super.setContextFromRead(readBytes, offset, length);
		nextOffset = setAlias(readBytes, nextOffset);
		nextOffset = setPath(readBytes, nextOffset);
		return nextOffset;
	}
	
	public void setAlias(String alias) {
		// Null or empty input is ignored. Each call adds its byte count, so set the alias at most
		// once.
		if(null != alias && alias.length() > 0) {
			m_alias = toByteArray(alias);
			m_headerLength += m_alias.length;
			m_additionalLength += m_alias.length;
		}
	}
	
	public void setPath(String path) {
	    // Same rule as setAlias: each call grows both lengths, so call it at most once.
	    if(null != path && path.length() > 0) {
	        m_path = toByteArray(path);
	        m_headerLength += m_path.length;
			m_additionalLength += m_path.length;
	    }
	}
	
	/**
	 * print the values of the HeaderContextReportable fields
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\npath alias name = " + ((null != m_alias) ? toString(m_alias) : null));
		sb.append("\ndactual path = " + ((null != m_path) ? toString(m_path) : null));
		return sb.toString();
	}
    
	
	/**
	 * set the alias
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setAlias(byte[] readBytes, int offset) {
		short aliasLength = 0;
        // Once the buffer is exhausted the alias stays unset and the offset is not advanced.
        if(offset < readBytes.length) {
    		checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
    		aliasLength = getShortValueOfCanonicalForm(readBytes, offset);
    		offset += NativeShort.LENGTH_IN_BYTES;
    		// The short length can be negative; checkLength rejects that before getBytes is
    		// called.
    		checkLength(readBytes, offset, aliasLength);
    		m_alias = getBytes(readBytes, offset, aliasLength);
    		offset += aliasLength;
    	}
        return offset;
	}
	
	/**
	 * set the path
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setPath(byte[] readBytes, int offset) {
		short pathLength = 0;
        if(offset < readBytes.length) {
            checkLength(readBytes, offset, NativeShort.LENGTH_IN_BYTES);
            pathLength = getShortValueOfCanonicalForm(readBytes, offset);
    		offset += NativeShort.LENGTH_IN_BYTES;
    		checkLength(readBytes, offset, pathLength);
    		m_path = getBytes(readBytes, offset, pathLength);
    		offset += pathLength;
    	}
        return offset;
	}

	private static void checkLength(byte[] readBytes, int offset, int length) {
		// The subtraction form keeps the bound check free of int overflow.
		if(length < 0 || offset < 0 || length > readBytes.length - offset) {
			throw new IndexOutOfBoundsException("length " + length + " at offset " + offset + " exceeds " + readBytes.length);
		}
	}
}
