/*
 * Holds a redo log entry's database name, new name and description, and writes them after the base
 * header's section. Each value is a short length prefix followed by its bytes. META_LENGTH
 * reserves the three prefixes, and the setters add each value's byte count to both m_headerLength
 * and m_additionalLength. setContextFromRead reads the three values in the same order
 * getContextToWrite writes them.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeShort;

public class DatabaseRedoHeader extends AbstractRedoLogEntryHeader {
	static final short META_LENGTH = (short) (
			NativeShort.LENGTH_IN_BYTES +	// m_databaseName_length
			NativeShort.LENGTH_IN_BYTES +	// m_databaseNewName_length
			NativeShort.LENGTH_IN_BYTES);	// m_description_length

	
	private byte[] m_databaseName = null;
	private byte[] m_databaseNewName = null;
	private byte[] m_description = null;

	private transient int m_additionalLength = META_LENGTH;
		
	public DatabaseRedoHeader() {
		this((byte) -1, (byte) -1);
	}

	public DatabaseRedoHeader(byte level, byte operation) {
		super(level, operation);
		// Reserves the three prefixes in the inherited total length; the setters add the value
		// bytes.
		m_headerLength += m_additionalLength;
	}
		
	public String getDatabaseName() {
		String name = null;
		if (m_databaseName != null) {
			name = toString(m_databaseName);
		}
		return name;
	}
	
	public String getDatabaseNewName() {
		String name = null;
		if (m_databaseNewName != null) {
			name = toString(m_databaseNewName);
		}
		return name;
	}
		
	public String getDescription() {
		String description = null;
		if (m_description != null) {
			description = toString(m_description);
		}
		return description;
	}
	
	@Override
	public byte[] getContextToWrite() {
		byte[] context = super.getContextToWrite();		
		
		// Start of this class's section; every byte before it belongs to the base header.
		int index = m_headerLength-m_additionalLength;
		
		// The order must match setContextFromRead, because values are found by position alone.
		index += writeLengthAndDataShort(m_databaseName, context, index);
		index += writeLengthAndDataShort(m_databaseNewName, context, index);
		index += writeLengthAndDataShort(m_description, context, index);
				
		return context;
	}

	@Override
	public int setContextFromRead(
			byte[] buf, 
			int    offset, 
			int    length) {
		// The base class reads its own section and returns the offset where these values begin.
		int retOffset = super.setContextFromRead(buf, offset, length);
		
		retOffset = setDatabaseName(buf, retOffset);
		retOffset = setDatabaseNewName(buf, retOffset);
		retOffset = setDescriptor(buf, retOffset);
		
		return retOffset;
	}
	
	public void setDatabaseName(String databaseName) {
		// Null or empty values are ignored, so the field keeps its value and no length is added;
		// the other two setters follow the same rule.
		if ((databaseName != null) && (databaseName.length() > 0)) {
			m_databaseName = toByteArray(databaseName);
			m_headerLength += m_databaseName.length;
			m_additionalLength += m_databaseName.length;
		}
	}

	public void setDatabaseNewName(String databaseNewName) {
		if ((databaseNewName != null) && (databaseNewName.length() > 0)) {
			m_databaseNewName = toByteArray(databaseNewName);
			m_headerLength += m_databaseNewName.length;
			m_additionalLength += m_databaseNewName.length;
		}
	}

	public void setDescription(String description) {
		if ((description != null) && (description.length() > 0)) {
			m_description = toByteArray(description);
			m_headerLength += m_description.length;
			m_additionalLength += m_description.length;
		}
	}
	
	@Override
	public String toString() {
		// Prints all three values, showing null for any value never set.
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("\n" + "database name" + " = " +  (m_databaseName != null ? toString(m_databaseName) : null));
		buffer.append("\n" + "database newName" + " = " +  (m_databaseNewName != null ? toString(m_databaseNewName) : null));
		buffer.append("\n" + "description" + " = " +  (m_description != null ? toString(m_description) : null));
		
		return buffer.toString();
	}

	private int setDatabaseName(byte[] buf, int offset) {
		int retOffset = offset;
		// If the buffer ends here, the field stays null and the offset is returned unchanged, so
		// the later readers also skip. Otherwise a short length is read, then that many bytes.
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_databaseName = getBytes(buf, retOffset, length);
			retOffset += length;
		}
		return retOffset;
	}
	
	private int setDatabaseNewName(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_databaseNewName = getBytes(buf, retOffset, length);
			retOffset += length;
		}
		return retOffset;
	}
	
	private int setDescriptor(byte[] buf, int offset) {
		int retOffset = offset;
		if (offset < buf.length) {
			short length = getShortValueOfCanonicalForm(buf, retOffset);
			retOffset += NativeShort.LENGTH_IN_BYTES;
			m_description = getBytes(buf, retOffset, length);
			retOffset += length;
		}
		return retOffset;
	}
}
