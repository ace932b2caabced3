package com.drabenix.server.replication.redo.header;

import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

/**
 * Extended header for adapter records written into the redo log. 
 * Not thread safe.
 * 
 */
public class AdapterRedoHeader extends AbstractRedoLogEntryHeader
{
	/**
	 * Default constructor used in reflection for new classes.
	 */
	public AdapterRedoHeader()
	{
		// Meant for reading. m_additionalLength stays 0 and no id length field is reserved, so
		// only the (level, operation) constructor prepares a header for getContextToWrite.
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param level byte.
	 * @param operation byte.
	 */
	public AdapterRedoHeader(byte level, byte operation)
	{
		super(level, operation);
		// Reserves the int length prefix of the adapter id even when no id is set, so written
		// headers always carry it.
		m_additionalLength = META_LENGTH;
		m_headerLength += m_additionalLength;
	}
	
	/**
	 * Setter for the adapter id.
	 * Consumes the Byte data by packing it into the string (so the length of
	 * the byte data is the string length.
	 *
	 * @param bytes byte[]
	 */
	public void setAdapterId(byte[] bytes)
	{
		// A null or empty id is ignored, leaving the length prefix to be written as 0.
		if (bytes != null && bytes.length > 0)
		{
			if (m_id != null)
			{
				m_headerLength -= m_id.length;
				m_additionalLength -= m_id.length;
			}
			m_id = bytes;
			
			// Growing both lengths together keeps m_headerLength - m_additionalLength at the start
			// of the adapter section. Example: base length B, META_LENGTH 4 and a 6-byte id give a
			// header of B+10 with additional length 10, so writing starts at B.
			m_headerLength += m_id.length;
			m_additionalLength += m_id.length;
		}
	}
	
	/**
	 * Retrieves the adapter id from a byte array using the two components of the
	 *    beginning of the byte array (the length and bytes).
	 *
	 * @param inbuf byte[]
	 * @param offset int
	 * @return int
	 */
	private int setAdapterId(byte[] inbuf, int offset)
	{
		// If the buffer ends right after the data length field, no adapter id is read and m_id
		// keeps its previous value.
		if (offset < inbuf.length)
		{
			final int length = getIntValueOfCanonicalForm(inbuf, offset);
			// META_LENGTH must equal NativeInteger.LENGTH_IN_BYTES, the prefix size written by
			// writeLengthAndData.
			offset += META_LENGTH;
			
			// A length of 0 leaves m_id null.
			m_id = getBytes(inbuf, offset, length);
			offset += length;
		}

		return offset;
	}
	
	/**
	 * Setter for the adapter.
	 * Consumes the Byte data by packing it into the string (so the length of
	 * the byte data is the string length.
	 *
	 * @param id String.
	 */
	public void setAdapterId(String id)
	{
		if (id != null && id.length() > 0)
		{
			// Stored as UTF-16 bytes. The byte[] setter stores raw bytes, and getAdapterId decodes
			// both as UTF-16.
			setAdapterId(toByteArray(id));
		}
	}
	
	/**
	 * Getter for the adapter id.
	 *
	 * @return String the adapter id.
	 */
	public String getAdapterId()
	{
		String id = null;
		if (m_id != null)
		{
			id = toString(m_id);
		}
		
		return id;
	}

	///// Overridden methods.
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader#setContextFromRead(byte[], int, int)
	 */
	public int setContextFromRead(byte[] inbuf, int offSet, int length)
	{
		// Repeats the base parsing, so the field order must stay identical to
		// AbstractRedoLogEntryHeader.setContextFromRead.
		assert inbuf != null && inbuf.length >= offSet + length;

		int offset = offSet;
		int size;

		// To define the definite length.
		size = NativeInteger.LENGTH_IN_BYTES;
		// m_additionalLength is not restored on read. Only the write path uses it.
		m_headerLength = getIntValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// First get the level.
		m_level = inbuf[offset++];

		// then the flags.
		m_flags = inbuf[offset++];

		// then the private operation type.
		m_operation = inbuf[offset++];

		// Get the internalEntryIdLength.
		size = NativeShort.LENGTH_IN_BYTES;
		m_internalEntryIdLength = getShortValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// then the internal entry id.
		size = m_internalEntryIdLength;
		m_internalEntryId = getBytes(inbuf, offset, size);
		offset += size;

		// Read the data length.
		size = NativeInteger.LENGTH_IN_BYTES;
		m_dataLength = getIntValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// setAdapterId returns the absolute offset after the adapter id.
		offset = setAdapterId(inbuf, offset);
		
		return offset;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader#getContextToWrite()
	 */
	public byte[] getContextToWrite()
	{
		final byte[] chars =  super.getContextToWrite();
		// The adapter section starts where the base fields end.
		int offset = (m_headerLength - m_additionalLength);
		
		// Writes the int length prefix and then the id. A null id writes only a 0 length.
		offset += writeLengthAndData(m_id, chars, offset);
		
		return chars;
	}
	
	////// Attributes
	
	/**
	 * Additional meta length for the length field of the id length.
	 */
	static final int META_LENGTH = 4;
	
	/**
	 * Bytes for the id.
	 */
	private byte[] m_id;

	/**
	 * AdditionalLength for the bytes and the length field.
	 */
	private transient int m_additionalLength;
}
