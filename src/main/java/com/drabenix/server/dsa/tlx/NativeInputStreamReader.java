package com.drabenix.server.dsa.tlx;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.DuplicateContentException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.util.ArrayPool;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.npool.PoolFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A Reader implementation that is backed by a NativeFieldInputStream. This
 * implementation is specifically designed for reading a field that contains
 * strings.
 *
 */
public class NativeInputStreamReader extends InputStream {
    /** A return indicator for end of the internal stream */
    private static final int END_OF_STREAM = -1;

    /** The size of the internal read buffers - may need tweaking */
    private static final int INTERNAL_READ_BUFFER_SIZE = 256;

    /**
     * The stream that provides the raw bytes that this Reader is based on
     */
    private NativeFieldInputStream m_wrappedInputStream;

    /** The encoding to be used, e.g., UTF-16 or UTF-16LE */
    private String m_encoding;

    /** The store for long-to-byte conversions */
    private final byte m_longAsBytes[];

    /** The store for integer-to-byte conversions */
    private final byte m_intAsBytes[];

    /** The store for char-to-byte conversions */
    private final byte m_charAsBytes[];

    /** Var-length byte array used for reads */
    private final byte m_byteBuffer[];

    /** Var-length char array used for reads */
    private final char m_charBuffer[];

    /** The pool name for char arrays checked out of the array pool */
    private static final String CHAR_ARRAY_POOL_NAME = NativeInputStreamReader.class
            .getName() + "_CHAR";

    /** The pool name for byte arrays checked out of the array pool */
    private final static String BYTE_ARRAY_POOL_NAME = NativeInputStreamReader.class
            .getName() + "_BYTE";

    /** The time to wait for an array to be returned */
    private final static int ARRAY_POOL_TIMEOUT = 30000;

    // Create pools for the underlying arrays.
    private static final ArrayPool m_charArrayPool; // Pool for variable length
                                                    // char arrays
    private static final ArrayPool m_byteArrayPool; // Pool for variable length
                                                    // byte arrays
    static {
        // Both pools are shared by every reader and initialized with INTERNAL_READ_BUFFER_SIZE. A
        // checkout waits at most ARRAY_POOL_TIMEOUT (30000). Any setup failure makes class
        // initialization fail.
        try {
            PoolFactory poolFactory = PoolFactory.getInstance();
            m_charArrayPool = (ArrayPool) poolFactory.createPool(
                    CHAR_ARRAY_POOL_NAME, ArrayPool.class.getName());
            m_charArrayPool.initialize(char.class, INTERNAL_READ_BUFFER_SIZE);
            m_charArrayPool.setMaximumThreadWaitTime(ARRAY_POOL_TIMEOUT);
            m_byteArrayPool = (ArrayPool) poolFactory.createPool(
                    BYTE_ARRAY_POOL_NAME, ArrayPool.class.getName());
            m_byteArrayPool.initialize(byte.class, INTERNAL_READ_BUFFER_SIZE);
            m_byteArrayPool.setMaximumThreadWaitTime(ARRAY_POOL_TIMEOUT);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Could not create pools for char and byte arrays!");
        }
    }

    /** Whether this reader has already been closed */
    private boolean m_isClosed;

    /**
     * Constructor. Creates a NativeInputStreamReader with a backing stream and
     * a character encoding.
     *
     * @param wrappedInputStream
     *            the NativeFieldInputStream giving the raw bytes of data to be
     *            read
     * @param encoding
     *            the encoding
     */
    public NativeInputStreamReader(NativeFieldInputStream wrappedInputStream,
            final String encoding) {
        m_wrappedInputStream = wrappedInputStream;
        m_encoding = encoding;
        // Scratch arrays for 8-, 4- and 2-byte values are reused by every call, so one reader must
        // not be used by several threads at once.
        m_longAsBytes = new byte[8];
        m_intAsBytes = new byte[4];
        m_charAsBytes = new byte[2];
        try {
            // Each reader holds one byte array and one char array from the pools until close(). A
            // reader that is never closed keeps them out of the pools.
            m_byteBuffer = (byte[]) m_byteArrayPool.checkout();
            m_charBuffer = (char[]) m_charArrayPool.checkout();
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve pools for char and byte arrays!");
        }
        m_isClosed = false;
    }

    /**
     * Set the backing native stream
     *
     * @param wrappedInputStream
     *            the stream onto which this reader works
     */
    public void setNativeInputStream(NativeFieldInputStream wrappedInputStream) {
        m_wrappedInputStream = wrappedInputStream;
    }

    /**
     * Set the encoding used by this reader
     *
     * @param encoding
     *            the encoding. Currently can be UTF-16 or UTF-16LE.
     */
    public void setEncoding(final String encoding) {
        m_encoding = encoding;
    }

    @Override
    public void close() throws IOException {
        if (!m_isClosed) {
            // The flag is set first, so a second close() does nothing even if the first one threw.
            m_isClosed = true;
            try {
                m_wrappedInputStream.close();
            } catch (IOException e) {
                throw e;
            } finally {
                // The buffers go back to the pools even when closing the wrapped stream fails.
                // Duplicate check-ins are ignored, and other pool errors are only logged.
                try {
                    try {
                        m_charArrayPool.checkin(m_charBuffer);
                    } catch (DuplicateContentException exc) {
                        // Ignore: a duplicate check-in is harmless.
                    }
                    try {
                        m_byteArrayPool.checkin(m_byteBuffer);
                    } catch (DuplicateContentException exc) {
                        // Ignore: a duplicate check-in is harmless.
                    }
                } catch (PoolException exc) {
                    TraceLogMessage.info(new IOException(
                            "Could not send buffer back to buffer pool."));
                }
            }
        }
    }

    /**
     * Read the underlying stream and convert the resulkt to a character
     *
     * @return the next character or END_OF_STREAM (-1) if at end of the
     *         underlying stream.
     * @throws IOException
     */
    public int read() throws IOException {
        // possible enhancement: check that super.read() was not called in its
        // place?
        int numBytesRead = m_wrappedInputStream.read(m_charAsBytes, 0,
                m_charAsBytes.length);
        // One character is one 2-byte code unit. A 1-byte read at the very end is caught only by
        // the assertion.
        if (numBytesRead == END_OF_STREAM) {
            return END_OF_STREAM;
        } else {
            assert numBytesRead == 2;
            return convertBytesToCharacter(m_charAsBytes, 0);
        }
    }

    public int read(final char[] buffer, final int offset, final int length) throws IOException {
        int nextOffset = offset;
        // Characters need twice as many bytes, fetched in chunks no larger than the byte buffer.
        // Example: 300 chars are 600 bytes, read as 256, 256 and 88 with a 256-byte buffer.
        // Returns the characters stored, or -1 if end of data comes before any.
        int bytesToFetch = howManyBytesFromCharacters(length);
        while (bytesToFetch > 0) {
            int nBytesReadThisPass = m_wrappedInputStream.read(m_byteBuffer, 0, numberOfItemsToRead(bytesToFetch,
                                                                                                    m_byteBuffer.length));
            if (nBytesReadThisPass == END_OF_STREAM) {
                return numberOfItemsStored(nextOffset, offset) > 0 ? numberOfItemsStored(nextOffset, offset) : END_OF_STREAM;
            }
            // Conversion works on byte pairs, so every pass has to deliver an even count.
            assert (nBytesReadThisPass % 2 == 0);
            nextOffset += convertByteArrayToCharacters(m_byteBuffer, 0, nBytesReadThisPass, buffer, nextOffset);
            bytesToFetch -= nBytesReadThisPass;
        }
        return numberOfItemsStored(nextOffset, offset);
    }

    public int readInt() throws IOException {
        return readInt(m_intAsBytes.length);
    }

    public int readUnsignedShort() throws IOException {
        Arrays.fill(m_intAsBytes, (byte) 0);
        // Read from byte offset 2 to 4. The format of integers and shorts
        // is OK here. All Intel format. Not necessarily the case for byte
        // ordering amongst words.
        if (m_wrappedInputStream.read(m_intAsBytes, m_intAsBytes.length - ShortExtension.LENGTH_IN_BYTES, ShortExtension.LENGTH_IN_BYTES)
                                      < ShortExtension.LENGTH_IN_BYTES) {
            // A short read, including end of data, throws EOFException instead of returning -1.
            throw new EOFException("Not enough data left to read integer.");
        }
        return ShortExtension.byteToUnsignedShort(m_intAsBytes, ShortExtension.LENGTH_IN_BYTES);
    }

    private int readInt(final int numberOfBytesToRead) throws IOException {
        // The n bytes are placed right-aligned in the zeroed 4-byte scratch, so the leading bytes
        // stay 0. Example: n = 2 with bytes 12 34 gives {00, 00, 12, 34}.
        if (numberOfBytesToRead < 1 || numberOfBytesToRead > 4) {
            throw new IllegalArgumentException("Number of bytes requested to read must be a value between 1 and 4, inclusive.");
        }

        Arrays.fill(m_intAsBytes, (byte) 0);
        if (m_wrappedInputStream.read(m_intAsBytes, m_intAsBytes.length - numberOfBytesToRead, numberOfBytesToRead)
                                      < numberOfBytesToRead) {
            throw new EOFException("Not enough data left to read integer.");
        }
        return IntegerExtension.byteToInt(m_intAsBytes);
    }

    public long readLong() throws IOException {
        Arrays.fill(m_longAsBytes, (byte) 0);
        if (m_wrappedInputStream.read(m_longAsBytes, 0, m_longAsBytes.length) < m_longAsBytes.length) {
            throw new EOFException("Not enough data left to read integer.");
        }
        return NativeLong.byteToLong(m_longAsBytes);
    }

    public int readStringWithLength(final UnsyncStringBuffer stringBuffer) throws IOException {
        stringBuffer.clear();
        // Format: an unsigned 2-byte byte count, then that many bytes of UTF-16 data. Example: a
        // count of 10 gives 5 characters. The buffer is cleared first, and long strings are read
        // in several passes through the pooled char buffer.
        int oldNumberOfBytes = readUnsignedShort();
        assert oldNumberOfBytes % 2 == 0;
        int numberOfCharactersToRead = howManyCharactersFromBytes(oldNumberOfBytes);
        // read in blocks of at most the buffer size until
        // we're left with less than that, then read in those as well
        int charsLeft = numberOfCharactersToRead;
        while (charsLeft > 0) {
            int charsRead = read(m_charBuffer, 0, numberOfItemsToRead(charsLeft, m_charBuffer.length));
            assert charsRead != END_OF_STREAM;
            stringBuffer.append(m_charBuffer, 0, charsRead);
            charsLeft -= charsRead;
        }
        return howManyCharactersFromBytes(oldNumberOfBytes);
    }

    public int readStringWithLength(final UnsyncStringBuffer stringBuffer, final boolean readPastPadding) throws IOException {
        final int numberOfCharactersRead = readStringWithLength(stringBuffer);
        // This matches writeStringWithLength, which pads the data bytes to a multiple of 4. An odd
        // character count leaves the data 2 bytes short of the boundary. Example: 3 chars = 6
        // bytes plus 2 padding bytes. An empty string has no padding.
        if (readPastPadding && numberOfCharactersRead != 0 && numberOfCharactersRead % 2 != 0) {
            // make up length to an even 4-byte boundary
            readUnsignedShort(); // disregard the short that is returned
        }
        return numberOfCharactersRead;
    }

    public void position(final int newFileOffsetInBytes) {
        m_wrappedInputStream.position(newFileOffsetInBytes);
    }

    @Override
    public long skip(final long numberOfCharactersToSkip) throws IOException {
        // We consume a single 2 bytes per character
        return m_wrappedInputStream.skip(Math.min(numberOfCharactersToSkip, Long.MAX_VALUE >> 1) << 1) >> 1;
    }

    public NativeFieldInputStream getBackingInputStream() {
        return m_wrappedInputStream;
    }

    private char convertBytesToCharacter(final byte[] buffer,
            final int offsetIntoBuffer) {
        int highAndLowOrder;
        int lowAndHighOrder;
        // Any encoding other than exactly "UTF-16LE", including null and "UTF-16", is decoded
        // big-endian.
        if ("UTF-16LE".equals(m_encoding)) {
            // UTF-16LE: the most significant byte comes second,
            // the least significant byte comes first
            highAndLowOrder = buffer[offsetIntoBuffer + 1];
            lowAndHighOrder = buffer[offsetIntoBuffer];
        } else {
            // UTF-16BE: the most significant byte comes first,
            // the least significant byte comes second
            highAndLowOrder = buffer[offsetIntoBuffer];
            lowAndHighOrder = buffer[offsetIntoBuffer + 1];
        }

        // The high byte is sign-extended, but the char cast keeps only the low 16 bits. Example:
        // bytes D8 3D give FFFFD83D, which becomes D83D.
        int value = (highAndLowOrder << 8) | (lowAndHighOrder & 0xFF);
        return (char) (value);
    }

    private int convertByteArrayToCharacters(final byte[] byteStorage,
            final int offsetIntoByteStorage,
            final int offsetLimitInByteStorage,
            final char[] retCharacterArray,
            final int offsetIntoCharacterArray) {
        int i_byte = offsetIntoByteStorage;
        int i_char = offsetIntoCharacterArray;
        while (i_byte < offsetLimitInByteStorage) {
            retCharacterArray[i_char++] = convertBytesToCharacter(byteStorage, i_byte);
            i_byte += 2;
        }
        return numberOfItemsStored(i_char, offsetIntoCharacterArray);
    }

    private static int numberOfItemsStored(final int offsetLimitInArray,
                                           final int offsetIntoArray) {
        return offsetLimitInArray - offsetIntoArray;
    }

    private static int numberOfItemsToRead(final int numberOfRequestedItems,
                                           final int sizeOfArray) {
        return Math.min(numberOfRequestedItems, sizeOfArray);
    }

    private static int howManyCharactersFromBytes(final int numberOfBytes) {
        // An odd byte count loses its last byte. Example: 7 bytes give 3 characters.
        return numberOfBytes >> 1;
    }

    private static int howManyBytesFromCharacters(final int numberOfCharacters) {
        return numberOfCharacters << 1;
    }
}
