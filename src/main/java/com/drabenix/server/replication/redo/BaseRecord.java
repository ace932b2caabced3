package com.drabenix.server.replication.redo;

import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseRecord extends InputStream {

    /**
     * 14 is the 10-byte key part plus the 4-byte document record length.
     */
    public static int RECORD_META_LENGTH = 14;     // Total Length of Header
    public static int RECORD_META_KEY_LENGTH = 10; // Key Length
    public static int RECORD_META_DOCUMENT_RECORD_LENGTH = 4;

    public static final int OPERATION_LEVEL = 4;

    // The 64-bit key associated with this record.
    protected long m_longKey;


    // Read the length of key and the key from input stream
    protected void readKey() throws IOException {

        // Determine the length of key in bytes
        byte[] bytesCanonicalLength = read(NativeShort.LENGTH_IN_BYTES);
        // These checks run only when assertions are enabled. Otherwise a null from read is passed
        // on to the next call.
        assert bytesCanonicalLength != null : "Failed to read the canonical length of key";

        // Now read the key
        byte[] bytesCanonical = read(NativeShort
                .byteToShort(bytesCanonicalLength));
        assert bytesCanonical != null : "Failed to read the canonical form of record key.";

        // Only the key bytes are converted to the 64-bit key, not the length prefix read before
        // them.
        m_longKey =  NativeLong.byteToLong(bytesCanonical);
    }

    // Returns the 64-bit key associated with this record.
    public long getKey() {
        return m_longKey;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    //
    //  Setters
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void setKey( long longKey ) {
        this.m_longKey = longKey;
    }


    /**
     * readKey calls this twice in order, first for the length prefix and then for exactly that
     * many key bytes.
     */
    public abstract byte[] read(int length) throws IOException;

    public abstract byte[] getTransactionHeaderContent();

    public abstract byte[] getEntryHeaderContent();

    public abstract long getCurrentOffset();

    public abstract long getStartOffset();

    public abstract int getRecordDataLength();

}
