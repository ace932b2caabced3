package com.drabenix.server.replication.redo.header;

import com.drabenix.error.TLException;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.io.CharToByteOutputStreamWriter;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.io.InputSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base header used with redo log files.
 * Not thread safe.
 */
public abstract class AbstractRedoLogEntryHeader 
	implements HeaderContextReportable, RedoHeader
{
	/**
	 * Id of package were the extension is.
	 */
	public static final String DEFAULT_ENTRY_ID = "tig:///admin";
	
	/**
	 * Size of header without the optional internal entry id and adpater id.
	 */
	public static final int INTIAL_SIZE =
		// level
		ByteExtension.LENGTH_IN_BYTES +
		// flags
		ByteExtension.LENGTH_IN_BYTES +
		// internal id str size
		NativeShort.LENGTH_IN_BYTES +
		// operation size
		ByteExtension.LENGTH_IN_BYTES +
		// header size.
		4 + 
		// data length
		4;

	/**
	 * Level the data came from, example callback or parse, etc.
	 */
	protected byte m_level;

	/**
	 * Flags that further clarify the data context.
	 */
	protected byte m_flags;

	/**
	 * Length of the next field.
	 */
	protected short m_internalEntryIdLength;

	/**
	 * Id of the package to find what kind of extended message this is.
	 */
	protected byte[] m_internalEntryId;

	/**
	 * Operation type of the data we retrieved.
	 */
	protected byte m_operation;

	/**
	 * Length of the header (without the data included).
	 */
	protected int m_headerLength;

	/**
	 * Length of the data length that is appended to the Redo after
	 * the header.
	 */
	protected int m_dataLength;

	/**
	 * Offset to where the data length field in the header is.
	 */
	protected transient int m_overwriteOffset;

	/**
	 * Base header constructor
	 */
	public AbstractRedoLogEntryHeader()
	{
		// Level and operation are -1 until setContextFromRead overwrites them.
		this((byte)-1, (byte)-1);
	}

	/**
	 * Base header constructor.
	 *
	 * @param level byte.
	 * @param operation byte.
	 */
	public AbstractRedoLogEntryHeader (byte level, byte operation)
	{
		this.m_level = level;
		this.m_operation = operation;

		// Initial sizing.
		this.m_headerLength = INTIAL_SIZE;
		// The header starts at INTIAL_SIZE with no id. Each setter adds its bytes to
		// m_headerLength.
		this.m_internalEntryId = null;
		m_internalEntryIdLength = 0;
		this.m_overwriteOffset = 0;
	}

	/**
	 * Setter for the internal entry id (i.e. Extension or callback type).
	 * Consumes the Byte data by packing it into the string (so the length of
	 * the byte data is the string length.
	 *
	 * @param id byte[]
	 */
	public void setInternalEntryId(byte[] id)
	{
		m_internalEntryId = id;
		// A null id throws here. The short cast wraps ids longer than Short.MAX_VALUE bytes.
		m_internalEntryIdLength = (short)m_internalEntryId.length;
		// Call at most once, because a second call adds to the length without removing the earlier
		// id.
		m_headerLength += m_internalEntryIdLength;
	}

	/**
	 * Setter for the internal entry id (i.e. Extension or callback type).
	 * Consumes the Byte data by packing it into the string (so the length of
	 * the byte data is the string length.
	 *
	 * @param id String
	 */
	public void setInternalEntryId(String id)
	{
		if (id != null)
		{
			// Encoded with the platform default charset. A null id leaves the header unchanged.
			m_internalEntryId = id.getBytes();

			m_internalEntryIdLength = (short)m_internalEntryId.length;
			m_headerLength += m_internalEntryIdLength;
		}
	}

	/**
	 * Setter for the flags.
	 *
	 * @param flags byte.
	 */
	public void setFlags(byte flags)
	{
		this.m_flags = flags;
	}

	/**
	 * Getter for the internal entry id.
	 *
	 * @return byte[] the id. Note that unpacking this id requires a String
	 *                constructor using the byte data length and internal
	 *                entry id length field (this data length.
	 */
	public byte[] getInternalEntryId()
	{
		// Checked only with assertions enabled. After reading a header whose id length is 0, the
		// id is null.
		assert m_internalEntryId != null && m_internalEntryId.length > 0 :
			"must have a valid internal entry id.";

		return m_internalEntryId;
	}

	/**
	 * Getter for the operation type.
	 *
	 * @return byte operation code.
	 */
	public byte getOperationType()
	{
		return this.m_operation;
	}

	/**
	 * Getter for the operation level.
	 *
	 * @return byte operation level code.
	 */
	public byte getOperationLevel()
	{
		return this.m_level;
	}

	/**
	 * Retrieves the header length.
	 *
	 * @return int header length in bytes.
	 */
	public int getHeaderLength()
	{
		return this.m_headerLength;
	}

	/**
	 * Retrieves the data length that follows the header.
	 *
	 * @return int data length in bytes.
	 */
	public int length()
	{
		return this.m_dataLength;
	}

	/**
	 * Adds a given length value to the internal data length setting.
	 *
	 * @param length int.
	 */
	public void addLength(int length)
	{
		// Lengths accumulate. getContextToWrite writes whatever total is held at that moment.
		this.m_dataLength += length;
	}

	/**
	 * Human friendly output toString.
	 *
	 * @return String text rep of this object's data.
	 */
	public String toString()
	{
		UnsyncStringBuffer buff = new UnsyncStringBuffer("\nhdr-length = " + m_headerLength);

		// The byte codes are boxed to Byte for the lookup.
		buff.append("\nlevel = ").append(RedoConstants.DESCRIPTIONS.get(m_level));
		buff.append("\noperation = ").append(RedoConstants.DESCRIPTIONS.get(m_operation));
		if (m_internalEntryIdLength > 0)
		{
			buff.append("\ninternalEntryId = ").append(new String(m_internalEntryId));
		}

		buff.append("\ndata length = ").append(m_dataLength);

		return buff.toString();
	}

	/**
	 * Builds a header byte array based on the fields of this class.
	 * Retains the offset where the data length height will be altered once we
	 * have the length up front.
	 *
	 * @return byte[] the header context array.
	 */
	public byte[] getContextToWrite()
	{
		// The array is sized from m_headerLength, so every setter must keep that length in step
		// with the bytes written. Write order: header length int, level, flags, operation, id
		// length short, id, data length int. INTIAL_SIZE counts the two ints as a literal 4 each,
		// which must equal NativeInteger.LENGTH_IN_BYTES.
		final byte[] out  = new byte[this.m_headerLength];
		int offset = 0;
		int length;

		// First write the entire header length.
		length = NativeInteger.LENGTH_IN_BYTES;
		System.arraycopy(getCanonicalFormOfIntValue(m_headerLength),
			0, out, offset, length);
		offset += length;

		// The level.
		out[offset++] = this.m_level;

		// Then the flags.
		out[offset++] = this.m_flags;

		// Operation goes after flags. This write order, not the order listed in INTIAL_SIZE,
		// defines the layout that setContextFromRead reads back.
		out[offset++] = this.m_operation;

		// The INTERNAL_ENTRY_ID_LENGTH.
		length = NativeShort.LENGTH_IN_BYTES;
		System.arraycopy(getCanonicalFormOfShortValue(m_internalEntryIdLength),
			0, out, offset, length);
		offset += length;

		// The variable length internal entry id.
		if(this.m_internalEntryId != null)
		{
			System.arraycopy(this.m_internalEntryId, 0, out, offset, this.m_internalEntryIdLength);
			offset += this.m_internalEntryIdLength;
		}

		// Offset to the DATA_LENGTH.
		this.m_overwriteOffset = offset;

		length = NativeInteger.LENGTH_IN_BYTES;
		System.arraycopy(getCanonicalFormOfIntValue(m_dataLength),
			0, out, offset, length);
		offset += length;

		return out;
	}

	/**
	 * Uses this header representation's data to fill in the headers fields.
	 *
	 * @param inbuf byte[] data message.
	 * @param offSet int offset in the buffer.
	 * @param length int length of data desired to load.
	 *
	 * @return int new offset in the buffer after processed data put in.
	 */
	public int setContextFromRead(byte[] inbuf, int offSet, int length)
	{
		// length is used only by this assertion. Parsing follows the lengths encoded in the
		// buffer.
		assert inbuf != null && inbuf.length >= offSet + length;

		int offset = offSet;
		int size;

		// To define the definite length.
		size = NativeInteger.LENGTH_IN_BYTES;
		// Overwrites the computed header length with the stored one.
		this.m_headerLength = getIntValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// First get the level.
		this.m_level = inbuf[offset++];

		// then the flags.
		this.m_flags = inbuf[offset++];

		// then the private operation type.
		this.m_operation = inbuf[offset++];

		// Get the INTERNAL_ENTRY_ID_LENGTH.
		size = NativeShort.LENGTH_IN_BYTES;
		this.m_internalEntryIdLength = getShortValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// then the internal entry id.
		size = this.m_internalEntryIdLength;
		// An id length of 0 leaves m_internalEntryId null.
		this.m_internalEntryId = getBytes(inbuf, offset, size);
		offset += size;

		// Read the data length.
		size = NativeInteger.LENGTH_IN_BYTES;
		this.m_dataLength = getIntValueOfCanonicalForm(inbuf, offset);
		offset += size;

		// The returned offset points just past the data length field, where subclass fields or the
		// data begin.
		return offset;
	}

	/**
	 * Retrieves the overwriteOffset as the header is extracted from a set of
	 *    bytes read from a buffer.
	 *
	 * @return int offset of transaction header length number.
	 */
	public int getOverwriteOffset()
	{
		return m_overwriteOffset;
	}

	////// UTILITIES //////

	/**
	 * Write an array of byte data with a leading length. Null values
	 * result in a length of zero and this method returns with only a length
	 * header short as defined by NativeShort.LENGTH_IN_BYTES.
	 *
	 * @param data byte[] to write.
	 * @param target byte[] to write into.
	 * @param offset int to start copying at.
	 *
	 * @return int number of bytes written into target.
	 */
	protected static int writeLengthAndDataShort(byte[] data, byte[] target, int offset)
	{
		int size = 0;
		int position = offset;
		// Arrays longer than Short.MAX_VALUE wrap. For example, 40000 bytes becomes -25536, so the
		// data copy is skipped and only the length field is written.
		final short len = (data == null) ? 0 : (short)data.length;

		size = NativeShort.LENGTH_IN_BYTES;
		System.arraycopy(getCanonicalFormOfShortValue(len),
			0, target, position, size);
		position += size;

		if (len > 0)
		{
			System.arraycopy(data, 0, target, position, len);
			position += len;
		}

		// Returns NativeShort.LENGTH_IN_BYTES plus the data length.
		return (position - offset);
	}

	/**
	 * Write an array of byte data with a leading length. Null values
	 * result in a length of zero and this method returns with only a length
	 * header int as defined by NativeInteger.LENGTH_IN_BYTES.
	 *
	 * @param data byte[] to write.
	 * @param target byte[] to write into.
	 * @param offset int to start copying at.
	 *
	 * @return int number of bytes written into target.
	 */
	protected static int writeLengthAndData(byte[] data, byte[] target, int offset)
	{
		int size;
		int position = offset;
		// Null data writes a 0 length and nothing else.
		final int len = (data == null) ? 0 : data.length;

		size = NativeInteger.LENGTH_IN_BYTES;
		System.arraycopy(getCanonicalFormOfIntValue(len),
			0, target, position, size);
		position += size;

		if (len > 0)
		{
			System.arraycopy(data, 0, target, position, len);
			position += len;
		}

		return (position - offset);
	}

	/**
	 * Write a long int to the header buffer.
	 *
	 * @param inbuf long value to write.
	 * @param target byte[] to write into.
	 * @param offset int to start copying at.
	 *
	 * @return int number of bytes written into target.
	 */
	protected static int writeLongValue(long inbuf, byte[] target, int offset)
	{
		Object o = NativeLong.longToByte(inbuf);

		System.arraycopy(o, 0, target, offset, NativeLong.LENGTH_IN_BYTES);

		return NativeLong.LENGTH_IN_BYTES;
	}

	/**
	 * Write an integer value.
	 *
	 * @param inbuf int value to write.
	 * @param target byte[] to write into.
	 * @param offset int to start copying at.
	 *
	 * @return int number of bytes written into target.
	 */
	protected static int writeIntValue(int inbuf, byte[] target, int offset)
	{
		Object o = NativeInteger.intToByte(inbuf);

		System.arraycopy(o, 0, target, offset, NativeInteger.LENGTH_IN_BYTES);

		return NativeInteger.LENGTH_IN_BYTES;
	}

	/**
	 * Write a byte value.
	 *
	 * @param inbuf byte value to write.
	 * @param target byte[] to write into.
	 * @param offset int to start copying at.
	 *
	 * @return int number of bytes written into target.
	 */
	protected static int writeByte(byte inbuf, byte[] target, int offset)
	{
		target[offset++] = inbuf;

		return 1;
	}

	/**
	 * Transforms the data to a byte array.
	 *
	 * @param inbuf short value.
	 *
	 * @return byte[] the canonical form of the short value.
	 */
	protected static byte[] getCanonicalFormOfShortValue(short inbuf)
	{
		return NativeShort.shortToByte(inbuf);
	}

	/**
	 * Transforms the data to a short value.
	 *
	 * @param inbuf byte[] containing the data.
	 * @param offset int beginning position in the buffer to start extracting data.
	 *
	 * @return short the decoded short value.
	 */
	protected static short getShortValueOfCanonicalForm(byte[] inbuf, int offset)
	{
		return NativeShort.byteToShort(inbuf, offset);
	}

	/**
	 * Retrieves the slice of the passed byte array.
	 *
	 * @param inbuf byte[] to get components from.
	 * @param offset int to start at
	 * @param length int length to copy.
	 *
	 * @return byte[] of the sliced data.
	 */
	protected static byte[] getBytes(byte[] inbuf, int offset, int length)
	{
		// A length of 0 or less returns null, not an empty array, so callers must check for null.
		if (length > 0)
		{
			final byte[] bytes = new byte[length];

			System.arraycopy(inbuf, offset, bytes, 0, length);

			return bytes;
		}

		return null;
	}

	/**
	 * Transforms the data to a byte array.
	 *
	 * @param inbuf long value.
	 *
	 * @return byte[] the canonical form of the long value.
	 */
	protected static byte[] getCanonicalFormOfLongValue(long inbuf)
	{
		return NativeLong.longToByte(inbuf);
	}

	/**
	 * Transforms the data to a byte array.
	 *
	 * @param inbuf int value.
	 *
	 * @return byte[] the canonical form of the int value.
	 */
	protected static byte[] getCanonicalFormOfIntValue(int inbuf)
	{
		return NativeInteger.intToByte(inbuf);
	}

	/**
	 * Transforms the data to an int value.
	 *
	 * @param inbuf byte[] containing the data.
	 * @param offset int beginning position in the buffer to start extracting data.
	 *
	 * @return int the decoded int value.
	 */
	protected static int getIntValueOfCanonicalForm(byte[] inbuf, int offset)
	{
		return NativeInteger.byteToInt(inbuf, offset);
	}

	/**
	 * Transforms the data to a long value.
	 *
	 * @param inbuf byte[] containing the data.
	 * @param offset int beginning position in the buffer to start extracting data.
	 *
	 * @return long the decoded long value.
	 */
	protected static long getLongValueOfCanonicalForm(byte[] inbuf, int offset)
	{
		return NativeLong.byteToLong(inbuf, offset);
	}

	/**
	 * Transforms the string to a byte array.
	 *
	 * @param s String.
	 *
	 * @return byte[] equivalent.
	 */
	protected static byte[] toByteArray(String s)
	{
		try
		{
			// toString(byte[]) decodes with the same encoding, so the pair round-trips.
			return s.getBytes(TLXConstants.UTF16_OS_BASE_ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Transforms an array of char to a byte array.
	 *
	 * @param source char
	 * @param offset int
	 * @param length int
	 *
	 * @return byte[] equivalent.
	 *
	 * @throws TLException
	 */
	protected static byte[] toByteArray(char[] source, int offset, int length) throws TLException
	{
		ByteArrayOutputStream bos = null;
		CharToByteOutputStreamWriter osw = null;

		try
		{
			// Two bytes per char is only an initial capacity. For example, 10 chars reserves 20
			// bytes.
			bos = new ByteArrayOutputStream(length << 1);
			osw = new CharToByteOutputStreamWriter(ServerRuntime.getInstance(),
			bos, TLXConstants.UTF16_OS_BASE_ENCODING);

			osw.write(source, offset, length);
			osw.flush();
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new TLException(e);
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
		finally
		{
			if (osw != null)
			{
				try
				{
					osw.close();
				}
				catch (IOException ex1)
				{
					// nothing to do.
				}
			}

			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException ex)
				{
					// nothing to do.
				}
			}
		}

		// bos is non-null here because every failure rethrows. ByteArrayOutputStream still returns
		// its content after close().
		return bos.toByteArray();
	}

	/**
	 * Transforms the byte array to a String value.
	 *
	 * @param bytes byte[] to transform.
	 *
	 * @return String equivalent.
	 */
	protected static String toString(byte[] bytes)
	{
		try
		{
			return new String(bytes, 0, bytes.length, TLXConstants.UTF16_OS_BASE_ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Transforms the given input sequence to a UTF 8 encoded byte array.
	 *
	 * @param seq intput sequence to transform.
	 *
	 * @return byte[] the converted document.
	 *
	 * @throws TLException on exception.
	 */
	protected static byte[] convertInputSequenceToBytes(InputSequence seq)
		throws TLException
	{
		if (seq != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			OutputSequenceSerializer serializer =
				OutputSequenceSerializer.newInstanceUTF8(bytes);
			try
			{
				seq.storeAll(serializer, 0);
			}
			finally
			{
				// Runs in finally so the serializer is completed even when storeAll throws. The
				// exception still propagates.
				serializer.setComplete();
			}

			return bytes.toByteArray();
		}

		// Null input yields an empty array, never null.
		return new byte[0];
	}
}
