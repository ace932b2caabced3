package com.drabenix.server.tree;

import com.drabenix.error.server.ParsedRecordCreateException;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.replication.redo.BaseRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** A BaseRecord whose data is read on demand from a file channel */
public class ParsedStreamableRecord extends BaseRecord
{
   private static final int END_OF_DATA = -1;

   private FileChannel m_fileChannel;
   private long m_startOffsetOnDisk;
   private int m_recordDataLength;
   private int m_numberOfByteRead;
   private long m_position;
   private byte[] m_transactionHeaderContent; // raw data
   private byte[] m_entryHeaderContent;// raw data
   private long m_startingRawDataOffset;

   public ParsedStreamableRecord(FileChannel fileChannel, long offset, int dataLength, long key) throws ParsedRecordCreateException
   {
      m_fileChannel = fileChannel;
      m_startOffsetOnDisk = offset;
      m_recordDataLength = dataLength;
      m_position = m_startOffsetOnDisk;
      setKey(key);

      try {
         // Reading the headers advances m_position, so the position reached afterwards marks where
         // the raw data begins.
         parse(); // read the headers so the getters are usable right after creation
         m_startingRawDataOffset = m_position;
         // Leaves the position at the raw data start with no bytes counted as read.
         reset();
      }
      catch (IOException ioe) {
         ParsedRecordCreateException pae = new ParsedRecordCreateException(ioe);
         pae.setArguments(offset, dataLength);
         throw pae;
      }

   }

   /** If read() has not been invoked, this method should return the same result as getStartOffset() */
   @Override
   public long getCurrentOffset()
   {
      return m_position;
   }

   @Override
   public long getStartOffset()
   {
      return m_startingRawDataOffset;
   }

   @Override
   public int getRecordDataLength()
   {
      return m_recordDataLength;
   }

   @Override
   public byte[] getTransactionHeaderContent()
   {
      return m_transactionHeaderContent;
   }

   @Override
   public byte[] getEntryHeaderContent()
   {
      return m_entryHeaderContent;
   }

   private void parse() throws IOException
   {
      // The record length field is skipped but not subtracted, since dataLength does not cover it.
      m_position += PersistentRecord.RECORD_META_LENGTH;// offset after skipping record length field

      // transaction header with total length = 41
      m_transactionHeaderContent = read(41, false);
      // After both subtractions m_recordDataLength counts raw data only: dataLength 100 with a
      // 20-byte entry header leaves 39 bytes.
      m_recordDataLength -= m_transactionHeaderContent.length;

      // The length is read without advancing, so the entry header bytes start at the length field
      // itself and include it.
      int keyHeaderLength = IntegerExtension.byteToInt(read(4, true));
      m_entryHeaderContent = read(keyHeaderLength, false);
      m_recordDataLength -= m_entryHeaderContent.length;
   }

   /**
    * Reads the given number of bytes at the current position; the position is advanced unless needFix is set.
    */

   public byte[] read(int length, boolean needFix) throws IOException
   {
      ByteBuffer buffer = ByteBuffer.allocate(length);
      byte[] result = new byte[length];

      // read() from file channel will advance the cursor, we don't want to mess up with other read attempt that calling from the same client
      int readnum = m_fileChannel.read(buffer, m_position);

      assert (readnum == length) : "number bytes read expected: " + length + " , but read: " + readnum;
      if (!needFix) {
         m_position += readnum;
      }
      // Rewind so get() copies from the start of the filled buffer.
      buffer.rewind(); // rewind before using the byte buffer again
      buffer.get(result);
      return result;
   }

   @Override
   public byte[] read(int length) throws IOException
   {
      // Advances the position but does not count toward m_numberOfByteRead.
      return read(length, false);
   }

   /**
    * @return The next byte of data, or END_OF_DATA(-1) if the end of the stream is reached.
    * @throws IOException
    */
   @Override
   public int read() throws IOException
   {
      if (m_numberOfByteRead < m_recordDataLength) {
         byte[] data = new byte[1];
         ByteBuffer buffer = ByteBuffer.allocate(1);// allocate only 1 byte
         int numberReadInChannel = m_fileChannel.read(buffer, m_position);
         assert (numberReadInChannel == 1) : "expected 1 byte read only";
         m_position += numberReadInChannel;
         m_numberOfByteRead += numberReadInChannel;
         buffer.rewind();
         buffer.get(data, 0, 1);
         // Masking yields 0 to 255, so no data byte can be mistaken for END_OF_DATA.
         return data[0] & 0xFF;
      }
      return END_OF_DATA;
   }

   @Override
   public int read(byte[] data) throws IOException
   {
      return read(data, 0, data.length);
   }

   /**
    * @param data
    *           : buffer to read into
    * @param offset
    *           : position in the buffer to start writing at
    * @param length
    *           : maximum number of bytes to read
    * @throws IOException
    * @return no of bytes have been read
    */
   @Override
   public int read(byte[] data, int offset, final int length) throws IOException
   {
      int read = END_OF_DATA;/* -1, signifies EOF */
      if (m_numberOfByteRead < m_recordDataLength) {
         // Never reads past the raw data: with 10 bytes left and a length of 64, at most 10 bytes
         // are read.
         int smallestNo = Math.min(length, m_recordDataLength - m_numberOfByteRead);
         ByteBuffer buffer = ByteBuffer.wrap(data, offset, smallestNo);
         read = m_fileChannel.read(buffer, m_position);
         buffer.rewind();
         assert ((data.length >= read + offset)) : "out of bound on read: array-size" + data.length + " , last offset read expected = "
               + (read + offset);

         m_position += read;
         m_numberOfByteRead += read;// for each read(), accumulate the number of bytes read

      }

      return read;
   }

   @Override
   public synchronized void reset() throws IOException// move back the offset to starting point
   {
      m_position = m_startingRawDataOffset;
      // Unlike the reads, which use absolute positions, this also moves the channel's own
      // position.
      m_fileChannel.position(m_position);
      m_numberOfByteRead = 0;
   }

}
