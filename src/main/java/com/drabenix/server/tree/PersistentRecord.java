/*
 * Writes and reads one record on a FileChannel: a header of a short key length, the long key and
 * an int data length, followed by the data bytes. Creating a record writes the header with a zero
 * length. Data then goes through write, which advances m_currentOffsetOnFile. setComplete derives
 * the data length, and writeActualRecordDataLength patches it into the header at the offset saved
 * in m_startOffsetOnTempFile. readRecord parses an existing header and leaves the current offset
 * at the data, so read(int) can then pull the data.
 */
package com.drabenix.server.tree;

import com.drabenix.error.server.RecordCreateException;
import com.drabenix.server.replication.redo.BaseRecord;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PersistentRecord extends BaseRecord
{
    /**
     * Data length in bytes, not counting the header; zero until setComplete derives it or
     * readDataLength reads it.
     */
    private int m_recordLength;
    private long m_startOffsetOnFile;
    private long m_currentOffsetOnFile;
    /**
     * Start offset where header patches (key, data length) are written; set by
     * setStartOffsetOnFile and setComplete. Like the channel, it is excluded from default Java
     * serialization.
     */
    transient private long m_startOffsetOnTempFile;
    transient private FileChannel m_fileChannel;

    public PersistentRecord ()
    {
        super ();

        m_longKey = 0L;

        m_fileChannel = null;
        m_startOffsetOnFile = 0L;
        m_currentOffsetOnFile = 0L;

        m_recordLength = 0;
    }

    /**
     * creates persistent record
     *
     * @param key              -  the key to identify this record
     * @param fileChannel      -  the channel the record is written to
     * @param startOffsetOnFile - the offset where the record starts on file
     *
     * @throws RecordCreateException if the key or the initial data length cannot be written
     */
    public PersistentRecord (long key, FileChannel fileChannel, long startOffsetOnFile) throws RecordCreateException
    {
        super ();

        // Checked only with assertions enabled; otherwise a null channel fails on the first write
        // below.
        assert fileChannel != null : "Invalid filechannel given";

        m_longKey = key;
        m_fileChannel = fileChannel;

        m_startOffsetOnFile = startOffsetOnFile;
        m_currentOffsetOnFile = m_startOffsetOnFile;

        m_recordLength = 0;

        try
        {
            // The header goes out in the order key length, key, data length, at the channel's own
            // position, because write does not seek. The length is a zero placeholder until
            // writeActualRecordDataLength.
            writeKey ();

            writeInitialDataLength ();
        }
        catch (IOException ioe)
        {
            // The key is attached so the failing record can be identified.
            RecordCreateException exception = new RecordCreateException (ioe);
            exception.setArguments (String.valueOf (m_longKey));
            throw exception;
        }
    }

    public final void setStartOffsetOnFile (long offsetOnFile)
    {
        assert offsetOnFile >= 0 : "Invalid given offset on file: " + offsetOnFile;

        // The old start is kept, so later header patches still land on the record's earlier
        // position.
        m_startOffsetOnTempFile= m_startOffsetOnFile;
        m_startOffsetOnFile = offsetOnFile;
    }

    public final void setCurrentOffsetOnFile (long offsetOnFile)
    {
        assert offsetOnFile >= 0 : "Invalid given current offset on file: " + offsetOnFile;

        m_currentOffsetOnFile = offsetOnFile;
    }

    public final long getCurrentOffset()
    {
        return m_currentOffsetOnFile;
    }

    public long getStartOffset ()
    {
        return m_startOffsetOnFile;
    }

    public long getStartingDataOffsetOnTempFile()
    {
        return m_startOffsetOnTempFile + RECORD_META_LENGTH;
    }

    public int getRecordDataLength ()
    {
        return m_recordLength;
    }

    public void setComplete ()
    {
        // A length that is already set, for example by readRecord, is kept. Example: start 100 and
        // current 164 give 64 minus RECORD_META_LENGTH.
        if (m_recordLength==0)
        {
            m_recordLength = (int) (m_currentOffsetOnFile - m_startOffsetOnFile);
            m_recordLength -= RECORD_META_LENGTH;
        }

        // Points header patches at the current start; this must run before
        // writeActualRecordDataLength or keyOverWrite unless setStartOffsetOnFile has already set
        // it.
        m_startOffsetOnTempFile= m_startOffsetOnFile;
    }

    public long readRecord (FileChannel fileChannel, long startOffsetOnFile) throws IOException
    {
        assert fileChannel != null : "Invalid file channel given on reading record";
        assert startOffsetOnFile >= 0 : "Invalid given start offset on file: " + startOffsetOnFile;

        m_fileChannel = fileChannel;

        m_startOffsetOnFile = startOffsetOnFile;
        m_currentOffsetOnFile = m_startOffsetOnFile;

        readKey ();

        readDataLength ();

        // Returns the offset just past the record's data, taking the current offset after the
        // header reads as the start of the data.
        return m_currentOffsetOnFile + m_recordLength;
    }

    public void writeActualRecordDataLength () throws IOException
    {
        byte [] data = NativeInteger.intToByte (m_recordLength);
        // the data length follows the key length (short) and the key (long)
        overwrite (data, 0, data.length, m_startOffsetOnTempFile + 10L);
    }

    public byte[] read (int byteLength) throws IOException
    {
        assert byteLength >= 0 : "Invalid length given on read: " + byteLength;

        ByteBuffer byteBuffer = ByteBuffer.allocate(byteLength);
        byte [] buffer = new byte[byteLength];

        // Positional read from m_currentOffsetOnFile, so the channel's own position does not move.
        // With assertions off, a short read leaves the trailing bytes zero.
        int noBytesRead = m_fileChannel.read(byteBuffer, m_currentOffsetOnFile);

        assert noBytesRead==byteLength : "number bytes read expected: " + byteLength + " , but read: "+ noBytesRead;

        m_currentOffsetOnFile += noBytesRead;

        byteBuffer.rewind();

        byteBuffer.get(buffer);

        return buffer;
    }

    public int read () throws IOException
    {
        // Always returns 0 and reads nothing.
        return 0;
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        assert buffer!=null:"Invalid given buffer on write request.";
        assert offset >= 0 : "Invalid offset given: " + offset;
        assert length >= 0 : "Invalid length given: " + length;

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, length);

        // Writes at the channel's own position, not at m_currentOffsetOnFile, and then advances
        // that field by the requested length. The two agree only while the channel sits where the
        // record's offsets say.
        int byteWritten = m_fileChannel.write(byteBuffer);

        assert byteWritten==length:"byteWritten: "+byteWritten+" must be equals with length requested: "+length;

        m_currentOffsetOnFile+=length;
    }

    public void overwrite(byte[] buffer, int offset, int length, long startOffset) throws IOException
    {
        assert buffer!=null:"Invalid given buffer on overwrite request.";
        assert offset >= 0 : "Invalid offset given: " + offset;
        assert length >= 0 : "Invalid length given: " + length;


        ByteBuffer byteBuffer = ByteBuffer.wrap (buffer, offset, length);

        // Positional write: the channel position and m_currentOffsetOnFile are left unchanged, and
        // the number of bytes written is not checked.
        m_fileChannel.write(byteBuffer, startOffset);
    }

    public void keyOverWrite (long key) throws IOException
    {
        m_longKey = key;

        // The key sits after the short key length, so it is patched at that distance past the
        // saved start. m_longKey is updated first, even if the write then fails.
        overwrite(NativeLong.longToByte(key), 0, NativeLong.LENGTH_IN_BYTES, m_startOffsetOnTempFile + NativeShort.LENGTH_IN_BYTES);
    }

    public byte[] getTransactionHeaderContent ()
    {
        // NA
        return new byte[0];
    }

    public byte[] getEntryHeaderContent ()
    {
        // NA
        return new byte[0];
    }

    public String toString ()
    {
        return new UnsyncStringBuffer ()
                .append ("\nkey: " + m_longKey
                + "\nstarting offset on file: " + m_startOffsetOnFile
                + "\ncurrent offset on file: " + m_currentOffsetOnFile
                + "\nrecord length: " + m_recordLength)
                .toString ();
    }

    private void readDataLength () throws IOException
    {
        // Four bytes: the int data length that follows the key in the header.
        byte [] result = read (4);

        assert result != null : "Failed to read the canonical length of the record";

        m_recordLength = NativeInteger.byteToInt (result);
    }

    private void writeKey () throws IOException
    {
        write(NativeShort.shortToByte (NativeLong.LENGTH_IN_BYTES), 0, NativeShort.LENGTH_IN_BYTES);

        write (NativeLong.longToByte (m_longKey), 0, NativeLong.LENGTH_IN_BYTES);
    }

    private void writeInitialDataLength () throws IOException
    {
        write(NativeInteger.intToByte (m_recordLength), 0, 4);
    }
}
