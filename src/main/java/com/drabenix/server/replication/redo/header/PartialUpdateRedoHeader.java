/*
 * Extends the base redo entry header with a partial-update payload and a one-byte completion flag,
 * placed after the base fields as a 4-byte length, the payload bytes and then the flag. The
 * setters copy the payload in and grow both m_headerLength and m_additionalLength by its size.
 * getContextToWrite finds where its own fields start by subtracting the extra length from the
 * total. setContextFromRead runs the base read first, then reads the payload and the flag in the
 * order they are written.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.error.TLException;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.util.nio.NativeBuffer;

import java.io.File;
import java.io.FileOutputStream;

import sun.io.ByteToCharConverter;

public class PartialUpdateRedoHeader extends AbstractRedoLogEntryHeader {
	
	/**
	 * Fixed extra bytes when there is no payload: the 4-byte payload length plus the size of the
	 * flag byte.
	 */
	final static int META_LENGTH =  4 + ByteExtension.LENGTH_IN_BYTES ;
	
	private byte[]	m_partialUpdateData	= null;
	/**
	 * Bytes this class adds past the base header; it is not written itself and only locates where
	 * this class's fields start.
	 */
	private transient int m_additionalLength = 0;
	private byte  m_isComplete = (byte)0;
	
	public PartialUpdateRedoHeader() {
		// The level is always the partial-update level for this header, with no operation (-1).
		super(RedoConstants.PARTIAL_UPDATE_LEVEL, (byte)-1);
		m_additionalLength = META_LENGTH;
		// Reserve the fixed meta bytes so the reported header length already counts them before
		// any payload is set.
		m_headerLength += m_additionalLength;
	}
	
	/**
	  * set the context from read bytes
	  */
	public int setContextFromRead(byte[] readBytes, int offset, int length) {
		int nextOffset = super.setContextFromRead(readBytes, offset, length);
		nextOffset = setPartialUpdateData(readBytes, nextOffset);
		nextOffset = setIsComplete(readBytes, nextOffset);
		return nextOffset;
	}
	
	/**
	 * get the context to write as a byte[]
	 */
	public byte[] getContextToWrite() {
		byte[] toWriteBytes = super.getContextToWrite();
		// Start of this class's fields: with a base part of H bytes and a 10-byte payload, the
		// total is H + META_LENGTH + 10 and the additional length is META_LENGTH + 10, which
		// leaves offset H.
		int offset = m_headerLength - m_additionalLength;
		//write the partial data
		offset += writeLengthAndData(m_partialUpdateData, toWriteBytes, offset);
		//write whether the partial is complete
		offset += writeByte(m_isComplete, toWriteBytes, offset);
		
		return toWriteBytes;
	}
	
    /**
     * is the entry complete
     * @param isComplete
     */
    public void setIsComplete(boolean isComplete) {
        // Stored as 1 or 0 so it fits the single flag byte written after the payload.
        m_isComplete = isComplete ? (byte)1 : (byte)0;
    }
    
    public boolean getIsComplete() {
        // Only the exact value 1 reads as complete; any other byte read from the log gives false.
        return m_isComplete == (byte)1;
    }
    
    public void setNativeBufferData(NativeBuffer nb) throws TLException {
		if(nb.getBufferType() == char.class) {
			// For char buffers the byte length shifted right by getShift() gives the char count,
			// e.g. 20 bytes with shift 1 gives 10 chars.
			setCharData((char[])nb.getBuffer(), 0, (nb.getLengthInBytes() >> nb.getShift()));
		} else {
			setByteData((byte[])nb.getBuffer(), 0, nb.getLengthInBytes());
		}
	}
	
	public byte[] getPartialUpdateData() {
		return m_partialUpdateData;
	}
	
	private void setByteData(byte[] updateData, int startOff, int length) {
		if(null != updateData && length > 0) {
			// Stores a copy of the used bytes only, as many as the header grows by. Null or a
			// non-positive length leaves the header unchanged.
			m_partialUpdateData = getBytes(updateData, startOff, length);
	        m_headerLength += length;
	        m_additionalLength += length;
		}
	}
	
	private void setCharData(char[] updateData, int startOff, int length) throws TLException {
		if(null != updateData && length > 0) {
			m_partialUpdateData = toByteArray(updateData, startOff, length);
		    // The header grows by the converted byte count, not by the char count passed in.
		    m_headerLength += m_partialUpdateData.length;
	        m_additionalLength += m_partialUpdateData.length;
	        
		}
	}
	
	/**
	 * set the partialData
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setPartialUpdateData(byte[] readBytes, int offset) {
		int partialSize = 0;
        // When the read buffer is already used up, the field is skipped and the offset comes back
        // unchanged.
        if(offset < readBytes.length) {
        	checkLength(readBytes, offset, 4);
        	partialSize = getIntValueOfCanonicalForm(readBytes, offset);
    		offset += 4;
    		// A negative or overrunning length from the log throws IndexOutOfBoundsException
    		// instead of copying.
    		checkLength(readBytes, offset, partialSize);
    		m_partialUpdateData = getBytes(readBytes, offset, partialSize);
    		offset += partialSize;
    	}
        return offset;
	}
	
	private static void checkLength(byte[] readBytes, int offset, int length) {
		// Written as a subtraction so that a large offset plus length cannot overflow int and slip
		// past the check.
		if(length < 0 || offset < 0 || length > readBytes.length - offset) {
			throw new IndexOutOfBoundsException("length " + length + " at offset " + offset + " exceeds " + readBytes.length);
		}
	}
	
	/**
	 * set the isComplete flag
	 * @param readBytes
	 * @param offset
	 * @return
	 */
	private int setIsComplete(byte[] readBytes, int offset) {
        if(offset < readBytes.length) {
        	// The raw byte is kept as read, and getIsComplete decides what it means.
        	m_isComplete  = readBytes[offset];
    		offset += 1;
    	}
        return offset;
	}
	
	private void debugAndEnsureData(char[] data, int startOff, int length) {
		try {
			char[] res = ByteToCharConverter.getConverter("UTF-16LE").convertAll(m_partialUpdateData);
			char[] expected = new char[length];
			System.arraycopy(data, 0, expected, 0, length);
			if(res.length != expected.length) {
				System.out.println("BYTES NOT THE SAME SIZE!");
			} else {
				for(int i = 0; i< res.length; i++) {
					if(res[i] != expected[i]) {
						System.out.println("DOES NOT EQUAL!");
					}
				}
			}
		} catch (Exception e) {
			
		}
		try {
			long theTime = System.currentTimeMillis();
			File file = new File("c://partialUpdateByteArray" + theTime + ".bin");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(m_partialUpdateData, 0, m_partialUpdateData.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			
		}
	}
}
