package com.drabenix.server.replication;

import com.drabenix.error.TLException;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.redo.BaseRecord;
import com.drabenix.util.jni.NativeInteger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Class definition of an in memory redo log record.
 * This class has the same structure as the BaseRecord
 */
public class InMemoryRecord extends BaseRecord {
	
	// byte array that holds the message data passed to this record.
	private byte[] m_recordData;
	/**
	 * Both header arrays are set only by parse(); they stay null on an instance built with the
	 * no-argument constructor until setMessage is called.
	 */
	private byte[] m_transactionHeaderContent;
	private byte[] m_entryHeaderContent;
	private int m_currentOffset;
	/**
	 * Body bytes not yet read. It starts as the message length minus RECORD_META_LENGTH, parse()
	 * subtracts both headers, and the stream reads count it down to zero.
	 */
	private int m_recordDataLength;
	// the pre-buffer, only used for storing data within a temporary hold
	private byte[] m_bytebuffer;
	private static final int DEFAULT_BUFFER_LENGTH = 4096;
	
	/**
	 * Constructor
	 * @param tlxBytesMessage shall contain the byte content of the redo log record
	 * @throws TLException
	 */
	public InMemoryRecord(BytesMessage tlxBytesMessage) throws TLException {
		try {
			// extractMessageData reads into this buffer, so it must exist first; chunks are at
			// most 4096 bytes.
			m_bytebuffer = new byte[DEFAULT_BUFFER_LENGTH];
			m_recordData = extractMessageData(tlxBytesMessage);
			m_currentOffset = 0;
			m_recordDataLength = m_recordData.length - RECORD_META_LENGTH;
			parse();
		} catch (IOException ioe) {
			throw new TLException(ioe);
		}
	}
	
	/**
	 * Use this for instantiation
	 */
	public InMemoryRecord() {
		// nothing to do here
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.redo.BaseRecord#reset()
	 */
	@Override
	public void reset() {
		m_bytebuffer = new byte[DEFAULT_BUFFER_LENGTH];
		// Clears the inherited key so a reused record does not keep the previous message's key;
		// the header arrays are left as they were.
		m_longKey = 0;
		m_recordData = null;
		m_currentOffset = 0;
		m_recordDataLength = 0;
	}
	
	
	/**
	 * Loads and parses the content of the given message into this record.
	 * @param tlxBytesMessage shall contain the byte content of the redo log record
	 * @throws TLException
	 */
	public void setMessage(BytesMessage tlxBytesMessage) throws TLException{
		try {
			m_bytebuffer = new byte[DEFAULT_BUFFER_LENGTH];
			m_recordData = extractMessageData(tlxBytesMessage);
			m_currentOffset = 0;
			m_recordDataLength = m_recordData.length - RECORD_META_LENGTH;
			parse();
		} catch (IOException e) {
			throw new TLException(e);
		}
	}
	
	/**
	 * Read_Helper method for reading byte contents.
	 * @param length
	 * @return
	 * @throws IOException
	 */
	@Override
	public byte[] read(int length) throws IOException {
		// The bounds are checked against the whole array, not against m_recordDataLength, so
		// header reads work before the body count is adjusted.
		if (length < 0 || m_currentOffset < 0 || length > m_recordData.length - m_currentOffset) {
			throw new IOException("Invalid record length " + length + " at offset " + m_currentOffset
					+ " for record data of length " + m_recordData.length);
		}
		byte[] buffer = new byte[length];
		System.arraycopy(m_recordData, m_currentOffset, buffer, 0, length);
		m_currentOffset += length;
		
		return buffer;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.redo.BaseRecord#getTransactionHeaderContent()
	 */
	@Override
	public byte[] getTransactionHeaderContent() {
		return m_transactionHeaderContent;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.redo.BaseRecord#getEntryHeaderContent()
	 */
	@Override
	public byte[] getEntryHeaderContent() {
		return m_entryHeaderContent;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.Record#getCurrentOffset()
	 */
	@Override
	public long getCurrentOffset() {
		return m_currentOffset;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.Record#getStartOffset()
	 */
	@Override
	public long getStartOffset() {
		// the start offset is always 0
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.Record#getRecordDataLength()
	 */
	@Override
	public int getRecordDataLength() {
 		return m_recordDataLength;
	}
	
	/*
	 * These methods are used for extracting database content
	 */
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Reads are limited by the remaining body count rather than the array end; -1 at zero
		// marks end of stream, and a zero-length request with data left returns 0.
		if (m_recordDataLength > 0) {
			length = Math.min(length, m_recordDataLength);
			System.arraycopy(m_recordData, m_currentOffset, buffer, offset, length);
			m_currentOffset += length;
			m_recordDataLength -= length;
			
			return length;
		} else {
			return -1;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return  read(buffer, 0, buffer.length);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (m_recordDataLength > 0) {
			byte b = m_recordData[m_currentOffset++];
			--m_recordDataLength;
			
			return b & 0xFF;
		} else {
			return -1;
		}
	}
	
	/**
	 * Method to build and retrieve the necessary header information
	 * @throws IOException
	 */
	private void parse() throws IOException {
		readKey();
		// need to advance past the doc record length field
		read(RECORD_META_DOCUMENT_RECORD_LENGTH);
		
		// the transaction header occupies 41 bytes
		m_transactionHeaderContent = read(41);
		// the entry header starts with its own length; peek it and step back
		byte[] entryContentBytes = read(4);
		m_currentOffset -= 4;
		// The entry header length includes its own 4 length bytes, so the stored header starts
		// with them.
		m_entryHeaderContent = read(NativeInteger.byteToInt(entryContentBytes));
		
		// Only the two headers are subtracted here. Example: for a 500-byte message with a 60-byte
		// entry header, 500 - RECORD_META_LENGTH - 41 - 60 body bytes remain.
		m_recordDataLength -= m_transactionHeaderContent.length;
		m_recordDataLength -= m_entryHeaderContent.length;
	}
	
	/**
	 * Helper method for extracting from the byte message.
	 * @param tlxBytesMessage the byte message to be extracted
	 * @return a byte array of the current message
	 * @throws IOException
	 */
	private byte[] extractMessageData(BytesMessage tlxBytesMessage) throws IOException{
		int count = 0;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(DEFAULT_BUFFER_LENGTH);

		try {
			// readBytes returns -1 at the end of the message body; each chunk is copied before the
			// next read reuses the buffer.
			while ((count = tlxBytesMessage.readBytes(m_bytebuffer)) != -1) {
				bufferStream.write(m_bytebuffer, 0, count);
			}
			bufferStream.flush();
			
			return bufferStream.toByteArray();
		} catch (JMSException e) {
			e.printStackTrace();
			JMSLogger.getInstance().logInfo("end of stream : " + e.getMessage());
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} finally {
			bufferStream.close();
		}
	}
	
}
