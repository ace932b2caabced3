package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLIOException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class encapsulating the InputStream interface to the 
 * NativeField class.
 * 
 */
public class NativeFieldInputStream extends InputStream {
	// The NativeField which serves as the backing for this NativeFieldInputStream
    private final NativeField m_backingNativeField;
    
    // The current offset in bytes from the beginning of the NativeField file
    private int m_currentNativeFieldOffset;

    /**
     * The stream starts at offset 0 of the field. Use position() to start anywhere else.
     */
    public NativeFieldInputStream(final NativeField backingNativeField) {
        m_backingNativeField = backingNativeField;
        m_currentNativeFieldOffset = 0;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // With assertions disabled this returns -1, which callers read as end of stream, so only
        // the array form may be used.
        assert false : "Single-byte read should not be used on this class.";
        return -1;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] destination, final int destinationOffset, final int length) throws IOException {
        int offset = destinationOffset;
        int bytesStillToRead = length;
        int returnedLength = 0;
        // Keeps asking the field until length bytes have arrived. A zero-byte answer ends the
        // loop: partial data is returned as it is, and -1 only when nothing was read. A length of
        // 0 returns 0.
        while (bytesStillToRead > 0) {
            int bytesReadThisGo = readFromNativeField(bytesStillToRead, destination, offset);
            if (bytesReadThisGo == 0) {
                // Reached end of File!
                if (returnedLength > 0) {
                    // Already got some data
                    return returnedLength;
                } else {
                    // Nothing to return -> Reached end!
                    return -1;
                }
            }
            returnedLength += bytesReadThisGo;
            bytesStillToRead -= bytesReadThisGo;
            offset += bytesReadThisGo;
        }
        return returnedLength;
    }

    /**
     * Change the current 'stream' position. No error checking is performed!
     * This method is not part of the InputStream interface.
     *  
     * @param newFileOffsetInBytes The new offset in bytes from the beginning of the NativeField.
     */
    public void position(final int newFileOffsetInBytes) {
        assert (newFileOffsetInBytes >= 0);
        m_currentNativeFieldOffset = newFileOffsetInBytes;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(final long bytes) throws IOException {
        assert (bytes >= 0);
        // Moves the offset without checking the field's size. The requested count is always
        // reported as skipped.
        incrementNativeFieldOffset((int) bytes);
        return bytes;
    }

    private int readFromNativeField(final int bytesStillToRead, 
                                    final byte[] destination, 
                                    final int offset) throws IOException, EOFException {
        try {
            int bytesReadThisGo = m_backingNativeField.getDataFromOffset(m_currentNativeFieldOffset, 
                                                                         bytesStillToRead, 
                                                                         destination, 
                                                                         offset);
            incrementNativeFieldOffset(bytesReadThisGo);
            return bytesReadThisGo;
        } catch (OffsetOutOfBoundException e) {
            // With assertions disabled this falls through to return 0, which read() treats as end
            // of data.
            assert false : "Overran buffer array: " + e.getMessage();
        } catch (FieldReadException e) {
            throw new TLIOException(e);
        }
        return 0;
    }

    private void incrementNativeFieldOffset(final int increment) {
        // A count of -1 is never added, so the offset cannot move backwards here.
        if (increment != -1) {
            m_currentNativeFieldOffset += increment;
        }
    }
}
