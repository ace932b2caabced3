package com.drabenix.server.xquery.io;

import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.jni.NativeShort;

/**
 * Base class for token values that carry a size and block type header.
 */
public class AbstractTokenValue {

    public static final int LOCATION_VALUE = 1;

    /**
     * The full header is two shorts: the size, then the block type.
     */
    protected static final int TOTAL_HEADER_SIZE = NativeShort.LENGTH_IN_BYTES * 2;
    protected static final int HEADER_SIZE = NativeShort.LENGTH_IN_BYTES;

    /**
     * The stored size is size + HEADER_SIZE, so it includes the size field itself. The block type
     * follows at offset + HEADER_SIZE.
     */
    protected void writeHeader(byte[] header, int offset, short size, short btype)
    {
        assert header != null && ((header.length - offset - 1) >= HEADER_SIZE) :
            "AbstractTokenValue::writeHeader(): invalid buffer size.";

        // Write the size of the entire byte array
        NativeWriter.writeShort(size + HEADER_SIZE, header, offset);

        // Write the block type of the entire byte array
        NativeWriter.writeShort(btype, header, offset + HEADER_SIZE);
    }

}
