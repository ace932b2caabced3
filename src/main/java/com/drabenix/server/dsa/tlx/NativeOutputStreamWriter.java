/*
 * Writes to a byte OutputStream in two ways. Character arrays go through a
 * CharToByteOutputStreamWriter that encodes them with the given encoding. Ints, shorts, raw bytes
 * and length-prefixed strings go directly to the byte stream, and each of these direct writes
 * flushes the byte stream first. flush only flushes the byte stream, while close flushes and
 * closes the character writer.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.io.CharToByteOutputStreamWriter;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The NativeOutputStreamWriter is a small class that takes String output to be
 * written to an underlying OutputStream. Additionally, it can take an int or
 * byte array input to be written to the underlying OutputStream.
 */
public class NativeOutputStreamWriter extends OutputStream {
    private final String m_encoding;

    private final OutputStream m_byteOutputStream;

    private boolean m_isClosed;

    private CharToByteOutputStreamWriter m_writer;

    public NativeOutputStreamWriter(QueryRuntime _queryRuntime,
            OutputStream outputStream, String encoding) {
        m_encoding = encoding;
        m_byteOutputStream = outputStream;
        m_writer = new CharToByteOutputStreamWriter(
                _queryRuntime,
                m_byteOutputStream,
                m_encoding);
        m_isClosed = false;
    }

    /**
     * Only the byte stream is flushed here; the character writer is flushed only by close.
     */
    @Override
    public void flush() throws IOException {
        m_byteOutputStream.flush();
    }

    public void write(final char[] charArray, int start, final int length)
            throws IOException {

        m_writer.write(charArray, start, length);
    }

    public void writeStringWithLength(final String writeString)
            throws IOException {
        // The layout is a 2-byte length, then the encoded bytes, then zero padding that rounds the
        // string bytes to a multiple of 4. For example, "abc" in UTF-16LE gives 6 bytes; 6 % 4 =
        // 2, so 2 zero bytes follow.
        final byte[] bytes = writeString.getBytes(m_encoding);
        m_byteOutputStream.flush();
        // Write the length in 2 bytes
        writeInt(bytes.length, 2);
        m_byteOutputStream.write(bytes);
        // Add padding as necessary
        int offset = bytes.length % 4;
        if (offset > 0) {
            m_byteOutputStream.write(new byte[4 - offset]);
        }
    }

    /**
     * size chooses the conversion: 4 uses IntegerExtension.intToByte and
     * ShortExtension.LENGTH_IN_BYTES uses shortToByte. The first size bytes of that array are then
     * written.
     */
    public void writeInt(int writeNumber, int size) throws IOException {
        m_byteOutputStream.flush();

        byte writeArray[] = null;
        if (size == 4) {
            writeArray = IntegerExtension.intToByte(writeNumber);
        }
        else if (size == ShortExtension.LENGTH_IN_BYTES) {
            writeArray = ShortExtension.shortToByte(writeNumber);
        }
        else {
            assert false;
        }

        m_byteOutputStream.write(writeArray, 0, size);
    }

    public void write(final int byteToWrite) throws IOException {
        m_byteOutputStream.flush();
        m_byteOutputStream.write(byteToWrite);
    }

    public void write(final byte[] buffer) throws IOException {
        m_byteOutputStream.flush();
        m_byteOutputStream.write(buffer);
    }

    public void write(final byte[] byteArray, final int start, final int length)
            throws IOException {
        m_byteOutputStream.flush();
        m_byteOutputStream.write(byteArray, start, length);
    }

    public void close() throws IOException {
        // The flag makes a second close do nothing, so the character writer is flushed and closed
        // once.
        if (!m_isClosed) {
            m_isClosed = true;
            m_writer.flush();
            m_writer.close();
        }
    }
}
