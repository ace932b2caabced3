package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeField;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents a version 3 UserDataFieldType.
 * 
 * Header format:
 * ----------------------------------------------------------------
 * Bytes | Field Definition
 * ----------------------------------------------------------------
 * 0 - 3 | Instance record source ID
 * 4 - 7 | Reserved
 * 8 - 8 | Node Type
 * 9 - 9 | Data Type
 * 10-11 | Node Prefix
 * 12-13 | Node Depth
 * 14-15 | Length of field; bytes; short
 * 16 -  | User entry data.
 * nnn   | pad to a multiple of 4 bytes
 * ----------------------------------------------------------------
 */
public final class UserDataFieldTypeV3 extends UserDataFieldType {
	
	/**
	 * Constructor for a UserDataFieldTypeV3 object.
	 * @param nativeField native field associated with the reader.
	 * @param streamName name of the stream associated with the current type field.
	 */
	public UserDataFieldTypeV3(final NativeField nativeField, final String streamName) {
		// Passing false means the per-thread arrays are not created here. They must already exist
		// on this thread or be inherited from the creating thread, or get() returns null at the
		// first write.
		super(nativeField, streamName, false);
	}
	
	/**
	 * Version specific header writing method. 
	 * Writes in the following sequece:<br/> 
	 *  - instance record (int)<br/>
	 *  - reserved (int)<br/>
	 *  - node type (byte)<br/> 
	 *  - data type (byte)<br/> 
	 *  - prefix (short)<br/> 
	 *  - depth (short)<br/> 
	 *  - length (short)<br/>
	 */
	@Override
	public void writePhysicalHeader(final int fieldLength, int prefix, int depth) 
		throws FieldWriteException {
		try {
			byte[] tempArray = (byte[]) m_reusableByte.get();
			//write the data
			OutputStream stream = getOutputStream();
			
			IntegerExtension.intToByte(m_currentInstanceNumber, tempArray, 0);
			// The reserved bytes are always written as zero.
			IntegerExtension.intToByte(0, tempArray, 4);
			
			ByteExtension.byteToByteArray(m_currentNodeType, tempArray, 8);
			ByteExtension.byteToByteArray(m_currentDataType, tempArray, 9);
			ShortExtension.shortToByte(prefix, tempArray, 10);
			ShortExtension.shortToByte(depth, tempArray, 12);
			// The length goes at bytes 14-15, matching getLengthOffset, so the rewrite done when
			// the chunk closes hits this field.
			ShortExtension.shortToByte(fieldLength, tempArray, 14);
			
			// Writes 16 bytes. getHeaderSize returns 20, and position tracking uses that value for
			// each chunk.
			stream.write(tempArray, 0, 16);
			
			keepTrackOfPositionData();
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}
	
	/**
	 * Version specific footer writing method. 
	 * 
	 * Writes the two given values as shorts:
	 * 
	 * - first value short <br/>
	 * - second value short<br/>
	 */
	@Override
	public void writePhysicalFooter(final int firstValue, final int secondValue) 
		throws FieldWriteException {
		try {
			byte[] tempArray = (byte[]) m_reusableByte.get();
			//write the data
			OutputStream stream = getOutputStream();

			ShortExtension.shortToByte(firstValue, tempArray, 0);
			ShortExtension.shortToByte(secondValue, tempArray, 2);
			
			// Four bytes, two shorts; the footer carries no type or length field.
			stream.write(tempArray, 0, 4);
			
			// Stores the position again in the current chunk's slot. If m_numberOfChunks has not
			// changed since the header, this replaces the value the header stored.
			keepTrackOfPositionData();
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}	
	
	/**
	 * Returns the header size for V3 of the field.
	 * @return the header size for V3 of the field.
	 */
	@Override
	protected final int getHeaderSize() {
		// Equals the 16 header bytes plus the 4 footer bytes.
		return 20;
	}
	
	/**
	 * Returns the length offset for the V3 version of the field.
	 * @return the length offset for the V3 version of the field.
	 */
	@Override
	protected final int getLengthOffset() {
		return 14;
	}
}
