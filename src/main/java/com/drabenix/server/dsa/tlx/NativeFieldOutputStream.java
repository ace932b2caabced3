package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLIOException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.server.common.TraceLogMessage;

import java.io.IOException;

/**
 * A wrapper class encapsulating the OutputStream interface to the 
 * NativeField class. The 'head-offset' for writing is
 * either advanced by the write methods or explicitly set 
 * via the position() or setOffset() methods.
 * 
 */
public class NativeFieldOutputStream extends RandomAccessOutputStream {
	// The NativeField used as backing for this NativeFieldOutputStream
    private final NativeField m_nativeField;
    
    //The offset from the beginning of the NativeField used as the 'head-offset' for writes
    private int m_offset;

    /**
     * The write head starts at offset 0 until position() or setOffset() moves it.
     */
    public NativeFieldOutputStream(final NativeField nativeField) {
        m_nativeField = nativeField;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        try {
            // The head is reset even if super.flush() throws. Any write after a flush starts at
            // offset 0 unless position() is called first.
            super.flush();
        } finally {
            // After a flush, reset the offset
            m_offset = 0;
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.dsa.tlx.RandomAccessOutputStream#getOffset()
     */
    @Override
    public int getOffset() {
        return m_offset;
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.dsa.tlx.RandomAccessOutputStream#setOffset(int)
     */
    @Override
    public void setOffset(final int offset) {
        // Only positive offsets pass the assertion here, while position() also accepts 0.
        assert (offset > 0);
        m_offset = offset;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(final byte[] arrayToWrite) throws IOException {
        try {
            // The head advances only after putDataAtOffset succeeds. On failure it stays where it
            // was, and the error is logged and rethrown as TLIOException.
            m_nativeField.putDataAtOffset(arrayToWrite, 0, arrayToWrite.length, m_offset);
            m_offset += arrayToWrite.length;
        } catch (OffsetOutOfBoundException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        } catch (FieldWriteException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.dsa.tlx.RandomAccessOutputStream#position(int)
     */
    @Override
    public void position(final int fileOffset) throws IOException {
        assert fileOffset >= 0;
        m_offset = fileOffset;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int oneByte) throws IOException {
        try {
            // A single byte goes through putData, wrapped in a one-element array.
            m_nativeField.putData(new byte[]{(byte) oneByte}, m_offset);
            m_offset += 1;
        } catch (OffsetOutOfBoundException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        } catch (FieldWriteException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(final byte[] arrayToWrite, final int offset, final int length) throws IOException {
        try {
            m_nativeField.putDataAtOffset(arrayToWrite, offset, length, m_offset);
            m_offset += length;
        } catch (OffsetOutOfBoundException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        } catch (FieldWriteException e) {
            TraceLogMessage.error(e);
            throw new TLIOException(e);
        }
    }
}
