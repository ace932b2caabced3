package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeField;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents a version 2 UserDataFieldType.
 * 
 * Header format:
 * ----------------------------------------------------------------
 * Bytes | Field Definition
 * ----------------------------------------------------------------
 * 0 - 3 | Instance record source ID
 * 4 - 4 | Node Type
 * 5 - 5 | Data Type
 * 6 - 7 | Length of field; bytes; short
 * 8 -   | User entry data.
 * nnn   | pad to a multiple of 4 bytes
 * ----------------------------------------------------------------
 */
public final class UserDataFieldTypeV2 extends UserDataFieldType {

	/**
	 * Constructor for a UserDataFieldTypeV2 object.
	 * @param nativeField native field associated with the reader.
	 * @param streamName name of the stream associated with the current type field.
	 */
	public UserDataFieldTypeV2(final NativeField nativeField, final String streamName) {
		// This constructor creates the per-thread reusable arrays if they are missing.
		// UserDataFieldTypeV3 does not create them.
		super(nativeField, streamName);
	}
	
	/**
	 * Version specific header writing method. 
	 * 
	 * Writes in the following sequece:<br/> 
	 * - instance record (int)<br/>
	 * - node type (byte)<br/> 
	 * - data type (byte)<br/> 
	 * - length (short)<br/>
	 */
	@Override
	public void writePhysicalHeader(final int fieldLength, int prefix, int depth) 
		throws FieldWriteException {
		try {
			byte[] tempArray = (byte[]) m_reusableByte.get();
			OutputStream stream = getOutputStream();
			//write the data
			IntegerExtension.intToByte(m_currentInstanceNumber, tempArray, 0);
			
			ByteExtension.byteToByteArray(m_currentNodeType, tempArray, 4);
			ByteExtension.byteToByteArray(m_currentDataType, tempArray, 5);
			// The length goes at bytes 6-7, matching getLengthOffset, which the later rewrite
			// uses. The V2 header has no place for prefix or depth, so they are ignored.
			ShortExtension.shortToByte(fieldLength, tempArray, 6);
			
			stream.write(tempArray, 0, 8);
			
			keepTrackOfPositionData();	
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}
	
	/**
	 * Version specific footer writing method. 
	 * 
	 * Does nothing in V2 because there is no footer.
	 */
	@Override
	public void writePhysicalFooter(int unused, int depth) { }
	
	/**
	 * Returns the header size for V2 of the field.
	 * @return the header size for V2 of the field.
	 */
	@Override
	protected final int getHeaderSize() {
		// Must equal the bytes written by writePhysicalHeader, because position tracking
		// multiplies it by the chunk index.
		return 8;
	}
	
	/**
	 * Returns the length offset for the V2 version of the field.
	 * @return the length offset for the V2 version of the field.
	 */
	@Override
	protected final int getLengthOffset() {
		return 6;
	}
}
