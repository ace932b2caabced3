package com.drabenix.server.dsa.tlx;

import com.drabenix.server.Server;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.SystemConstants;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.xml.types.XSBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Document-level meta data.
 */
public class MetaData {

    /**
     * Only some fields are serialized: validation version, the three strings and the four long
     * timestamps. Instruction, write options and the internal-update flag are never written by
     * getStream or either as*Reference method.
     */
    private String m_originalURI;
    private long m_sourceLastUpdateTimestamp;
    private long m_cacheLastUpdateTimestamp;
    private long m_lastTimeToLive;
    private long m_lastPopulationTime;
    private WriteOptions m_writeOptions;
    private int m_validationVersion;
    private XSBoolean m_instruction;
    /**
     * This is scratch space reused by every read on this object, so concurrent reads on one
     * instance share it.
     */
    private UnsyncStringBuffer m_buffer;
    private boolean m_isInternalUpdate;
    private String m_originalContentType;
    private String m_sourceCollectionURI;

    /**
     * Default constructor
     */
    public MetaData() {
        // Starts with the empty instruction and no original URI. All numbers start at zero and all
        // optional strings start as null.
        this(XSBoolean.EMPTY, (String) null);
    }


    /**
     * Constructor including the original URI
     *
     * @param instruction the empty instruction
     * @param originalURI the original URI
     */
    public MetaData(final XSBoolean instruction,
                    final String originalURI) {
        m_instruction = instruction;
        m_originalURI = originalURI;
        m_sourceLastUpdateTimestamp = 0L;
        m_cacheLastUpdateTimestamp = 0L;
        m_writeOptions = null;
        m_validationVersion = 0;
        m_lastTimeToLive = 0L;
        m_lastPopulationTime = 0L;
        m_originalContentType = null;
        m_sourceCollectionURI = null;
        m_isInternalUpdate = false;
    }

    public void setInternalUpdate(boolean isUpdate) {
        m_isInternalUpdate = isUpdate;
    }

    public boolean isInternalUpdate() {
        return m_isInternalUpdate;
    }

    public final long getLastPopulationTime() {
        return m_lastPopulationTime;
    }

    public final void setLastPopulationTime(long lastPopulationTime) {
        m_lastPopulationTime = lastPopulationTime;
    }

    public final long getLastTimeToLive() {
        return m_lastTimeToLive;
    }

    public final void setLastTimeToLive(long lastTimeToLive) {
        m_lastTimeToLive = lastTimeToLive;
    }

    /**
     * Returns the original content URI
     *
     * @return the original URI
     */
    public String getOriginalURI() {
        // A null URI is reported as an empty string. Both serialize as a zero-length entry, so a
        // round trip turns null into "".
        return m_originalURI != null ? m_originalURI : "";
    }

    /**
     * Sets the original content URI
     *
     * @param uri the URI
     */
    public void setOriginalURI(String uri) {
        this.m_originalURI = uri;
    }


    /**
     * Sets the value of the source last-update timestamp.
     *
     * @param up time stamp update time
     */
    public void setSourceLastUpdateTimestamp(long up) {
        m_sourceLastUpdateTimestamp = up;
    }


    /**
     * Reads the value of the source last-update timestamp.
     *
     * @return the value the source last-update time stamp
     */
    public long getSourceLastUpdateTimestamp() {
        return m_sourceLastUpdateTimestamp;
    }


    /**
     * Sets the value of the cache last-update timestamp.
     *
     * @param cacheLastUpdateTimestamp the cache last-update-time stamp time
     */
    public void setCacheLastUpdateTimestamp(long cacheLastUpdateTimestamp) {
        m_cacheLastUpdateTimestamp = cacheLastUpdateTimestamp;
    }


    /**
     * Reads the value of the cache last-update timestamp.
     *
     * @return the value of the cache last-update timestamp
     */
    public long getCacheLastUpdateTimestamp() {
        return m_cacheLastUpdateTimestamp;
    }

    /**
     * Gets the empty instruction for this meta data object.  The empty instruction options
     * specify how empty node contents are interpreted and rendered to consumers.
     *
     * @return the empty instruction
     */
    public XSBoolean getInstruction() {
        return this.m_instruction;
    }

    /**
     * Sets the validation write options for this meta data object.  The write options
     * specify how validation information is used and stored in the cache.
     *
     * @param options the write options
     */
    public void setWriteOptions(WriteOptions options) {
        this.m_writeOptions = options;
    }


    /**
     * Gets the validation write options for this meta data object.  The write options
     * specify how validation information is used and stored in the cache.
     *
     * @return the validation write instruction
     */
    public WriteOptions getWriteOptions() {
        // Unset options fall back to WriteOptions.DEFAULT. Callers never see null.
        if (this.m_writeOptions == null) {
            return WriteOptions.DEFAULT;
        }
        return this.m_writeOptions;
    }

    /**
     * Sets the validation version for this meta data object.
     *
     * @param version the validation version
     */
    public void setValidationVersion(int version) {
        this.m_validationVersion = version;
    }

    /**
     * Gets the validation version.
     *
     * @return the validation version
     */
    public int getValidationVersion() {
        return this.m_validationVersion;
    }


    public void setOriginalContentType(String contentType) {
        m_originalContentType = contentType;
    }

    /**
     * Sets the source collection URI
     *
     * @param sourceCollectionURI the source collection URI
     */
    public void setSourceCollectionURI(String sourceCollectionURI) {
        m_sourceCollectionURI = sourceCollectionURI;
    }

    /**
     * Returns the original content type
     *
     * @return the original content type
     */
    public String getOriginalContentType() {
        return m_originalContentType;
    }

    /**
     * Returns the source collection URI
     *
     * @return the source collection URI
     */
    public String getSourceCollectionURI() {
        return m_sourceCollectionURI;
    }

    /**
     * Write support
     *
     * @param out the out stream
     * @throws IOException on error
     */
    public void write(OutputStream out) throws IOException {
        // The bytes come from getStream, so this produces the same layout as asByteArrayReference.
        out.write(getStream());
    }


    /**
     * Gets the stream
     *
     * @return the stream
     */
    protected byte[] getStream() {
        // A null string is written as length zero, the same as an empty one.
        int uriLen = m_originalURI != null ? m_originalURI.length() : 0;
        int uriSize = uriLen << 1; // to bytes


        int contentLen =  m_originalContentType != null ? m_originalContentType.length() : 0;
        int contentSize = contentLen << 1; // to bytes


        int sourceCollectionURILen =  m_sourceCollectionURI != null ? m_sourceCollectionURI.length() : 0;
        int sourceCollectionSize = sourceCollectionURILen << 1; // to bytes

        // The fixed part is 40 bytes: 2 for the version, 2 for the URI size, 4 × 8 for the
        // timestamps, 2 for the content-type size and 2 for the collection size. For example, a
        // 3-char URI and no other strings gives 40 + 6 = 46 bytes.
        byte[] array = new byte[40 + uriSize + contentSize + sourceCollectionSize];
        int offset = 0;
        // validation version
        NativeWriter.writeShort(getValidationVersion(), array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // original URI size
        NativeWriter.writeShort(uriSize, array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // original URI
        for (int i = 0; i < uriLen; ++i) {
            char c = m_originalURI.charAt(i);
            // Each char takes two bytes. On little-endian systems the low byte comes first,
            // otherwise the high byte comes first, so the order follows the platform.
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }

        // The timestamps go between the URI and the content type. The readers rely on this exact
        // order.
        NativeWriter.writeLong(getSourceLastUpdateTimestamp(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getCacheLastUpdateTimestamp(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getLastTimeToLive(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getLastPopulationTime(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;


        // content type size
        NativeWriter.writeShort(contentSize, array, offset);
        // Size fields hold byte counts (chars × 2), not char counts. Readers shift right by one to
        // recover the char count.
        offset += NativeShort.LENGTH_IN_BYTES;

        // content type
        for (int i = 0; i < contentLen; ++i) {
            char c = m_originalContentType.charAt(i);
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }

        // source collection URI size
        NativeWriter.writeShort(sourceCollectionSize, array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // source collection uri
        for (int i = 0; i < sourceCollectionURILen; ++i) {
            char c = m_sourceCollectionURI.charAt(i);
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }
        // The offset now equals array.length. Any field added must also be counted in the
        // allocation above.
        return array;
    }

    /**
     * Read support
     *
     * @param in the input stream
     * @throws IOException on error
     */
    public void read(InputStream in) throws IOException {
        // With assertions off, a different stream type fails at the cast below with
        // ClassCastException.
        assert in instanceof NativeInputStreamReader : "Invalid native input stream reader.";
        // The field order below must match getStream exactly.
        final NativeInputStreamReader reader = (NativeInputStreamReader) in;

        // validation version
        setValidationVersion(reader.readUnsignedShort());

        // original URI
        setOriginalURI(readString(reader));

        // creation time at source
        setSourceLastUpdateTimestamp(reader.readLong());

        // last time to back source
        setCacheLastUpdateTimestamp(reader.readLong());

        // time to live (ms)
        setLastTimeToLive(reader.readLong());

        // last population time
        setLastPopulationTime(reader.readLong());

        // original content type
        setOriginalContentType(readString(reader));

        // source collection URI
        setSourceCollectionURI(readString(reader));
    }

    /**
     * Reads a stream
     *
     * @param array  the array
     * @param offset the offset
     */
    public void read(byte[] array, int offset) {

        // validation version
        setValidationVersion(NativeReader.readUnsignedShort(array, offset));

        // original URI
        int uriLen = NativeReader.readUnsignedShort(array, offset + 2) >> 1;
        // The shared scratch buffer is cleared before each string so that earlier contents do not
        // leak into it.
        final UnsyncStringBuffer buffer = getBuffer();
        buffer.clear();
        // This skips the version and the URI size. For example, with a 3-char URI at offset 0, the
        // chars are at 4..9 and the timestamps at 10, 18, 26 and 34.
        offset += 4;
        for (int i = 0; i < uriLen; ++i, offset += 2) {
            buffer.append((char) NativeReader.readUnsignedShort(array, offset));
        }
        // An encoded length of zero yields "", not null.
        setOriginalURI(buffer.toString());

        // creation time at source
        setSourceLastUpdateTimestamp(NativeReader.readLong(array, offset));

        // last time to back source
        setCacheLastUpdateTimestamp(NativeReader.readLong(array, offset + 8));

        // time to live ((ms)
        setLastTimeToLive(NativeReader.readLong(array, offset + 16));

        // last population time
        setLastPopulationTime(NativeReader.readLong(array, offset + 24));

        // This steps past the four 8-byte timestamps. In the example above, the offset becomes 42,
        // where the content-type size is stored.
        offset += 32;

        // original content type
        int contentTypeLen = NativeReader.readUnsignedShort(array, offset) >> 1;
        // The content-type size has been consumed, and the offset now points at its first char.
        offset += 2;

        buffer.clear();
        for (int i = 0; i < contentTypeLen; ++i, offset += 2) {
            buffer.append((char) NativeReader.readUnsignedShort(array, offset));
        }
        setOriginalContentType(buffer.toString());

        // source collection URI

        int scuriLen = NativeReader.readUnsignedShort(array, offset) >> 1;
        // The loop above left the offset just past the content-type chars, which is where this
        // size field is stored.
        offset += 2;

        buffer.clear();
        for (int i = 0; i < scuriLen; ++i, offset += 2) {
            buffer.append((char) NativeReader.readUnsignedShort(array, offset));
        }
        setSourceCollectionURI(buffer.toString());
    }

    /**
     * Returns a char sequence for this meta data object.  Note that as soon as the meta data object is
     * mutated with setter calls, the resulting char sequence is invalid.  Callers of this method must ensure
     * a consistent view for meta data objects obtained from this method.
     *
     * @return a char sequence representation of this meta data object
     */
    public final CharArrayReference asCharArrayReference() {
        // Same layout as the byte form, but in chars. A short takes one char and a long takes
        // four.
        final int uriLen = m_originalURI != null ? m_originalURI.length() : 0;
        final int c_to_len = m_originalContentType != null ? m_originalContentType.length() : 0;
        final int s_uri_len = m_sourceCollectionURI != null ? m_sourceCollectionURI.length() : 0;

        // The fixed part is 20 chars: 1 + 1 + 4 × 4 + 1 + 1. For example, a 3-char URI alone gives
        // 23 chars.
        char[] chars = new char[20 + uriLen + c_to_len + s_uri_len];
        int offset = 0;
        // validation version
        NativeWriter.writeShort(getValidationVersion(), chars, offset);
        // Offsets here count chars. Each short advances by one.
        ++offset;

        // original uri size in bytes
        NativeWriter.writeShort(uriLen << 1, chars, offset);
        ++offset;

        if (uriLen > 0) {
            assert m_originalURI != null;
            m_originalURI.getChars(0, uriLen, chars, offset);
        }
        // The size field still stores the byte count (uriLen << 1), so headers match the byte
        // form.
        offset += uriLen;

        NativeWriter.writeLong(getSourceLastUpdateTimestamp(), chars, offset);
        // A long takes four chars.
        offset += 4;

        NativeWriter.writeLong(getCacheLastUpdateTimestamp(), chars, offset);
        offset += 4;

        NativeWriter.writeLong(getLastTimeToLive(), chars, offset);
        offset += 4;

        NativeWriter.writeLong(getLastPopulationTime(), chars, offset);
        offset += 4;

        // content type length (in bytes)
        NativeWriter.writeShort(c_to_len << 1, chars, offset);
        ++offset;

        if (c_to_len > 0) {
            assert m_originalContentType != null;
            m_originalContentType.getChars(0, c_to_len, chars, offset);
        }

        // The advance happens whether or not content-type chars were copied. For an empty string
        // it adds zero.
        offset += c_to_len;
        NativeWriter.writeShort(s_uri_len << 1, chars, offset);
        ++offset;

        if (s_uri_len > 0) {
            assert m_sourceCollectionURI != null;
            m_sourceCollectionURI.getChars(0, s_uri_len, chars, offset);
        }
        // The array is not shared with this object, but its contents reflect only the values at
        // the time of the call.
        return new CharArraySequence(chars);
    }


    /**
     * Returns a byte array sequence for this meta data object.  Note that as soon as the meta data object is
     * mutated with setter calls, the resulting char sequence is invalid.  Callers of this method must ensure
     * a consistent view for meta data objects obtained from this method.
     *
     * @return a byte sequence representation of this meta data object
     */
    public ByteArraySequence asByteArrayReference() {
        // This builds the same bytes as getStream, wrapped as a sequence over the whole array.
        int uriLen = m_originalURI != null ? m_originalURI.length() : 0;
        int uriSize = uriLen << 1; // to bytes


        int contentLen =  m_originalContentType != null ? m_originalContentType.length() : 0;
        int contentSize = contentLen << 1; // to bytes


        int sourceCollectionURILen =  m_sourceCollectionURI != null ? m_sourceCollectionURI.length() : 0;
        int sourceCollectionSize = sourceCollectionURILen << 1; // to bytes

        byte[] array = new byte[40 + uriSize + contentSize + sourceCollectionSize];
        int offset = 0;
        // validation version
        NativeWriter.writeShort(getValidationVersion(), array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // original URI size
        NativeWriter.writeShort(uriSize, array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // original URI
        for (int i = 0; i < uriLen; ++i) {
            char c = m_originalURI.charAt(i);
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }

        NativeWriter.writeLong(getSourceLastUpdateTimestamp(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getCacheLastUpdateTimestamp(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getLastTimeToLive(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;

        NativeWriter.writeLong(getLastPopulationTime(), array, offset);
        offset += NativeLong.LENGTH_IN_BYTES;


        // content type size
        NativeWriter.writeShort(contentSize, array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // content type
        for (int i = 0; i < contentLen; ++i) {
            char c = m_originalContentType.charAt(i);
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }

        // source collection URI size
        NativeWriter.writeShort(sourceCollectionSize, array, offset);
        offset += NativeShort.LENGTH_IN_BYTES;

        // source collection uri
        for (int i = 0; i < sourceCollectionURILen; ++i) {
            char c = m_sourceCollectionURI.charAt(i);
            if (SystemConstants.IS_LITTLE_ENDIAN_SYSTEM) {
                array[offset++] = (byte) (c & 0xFF);
                array[offset++] = (byte) (c >>> 8);
            } else {
                array[offset++] = (byte) (c >>> 8);
                array[offset++] = (byte) (c & 0xFF);
            }
        }
        // The sequence covers the full array, offset 0 to length.
        return new ByteArraySequence(array, 0, array.length);
    }


    /**
     * Returns a copy of this meta data object
     *
     * @return a copy of this meta data object
     */
    public final MetaData copy() {
        // The target comes from the database engine, so the copy has the engine's MetaData type,
        // which need not be this object's class.
        return copy(newInstance());
    }

    public final MetaData copy(MetaData instance) {
        // Instruction is copied directly because there is no setter.
        instance.m_instruction = this.m_instruction;
        instance.setValidationVersion(getValidationVersion());
        // A null URI becomes "" in the copy, via getOriginalURI.
        instance.setOriginalURI(getOriginalURI());
        instance.setSourceLastUpdateTimestamp(getSourceLastUpdateTimestamp());
        instance.setCacheLastUpdateTimestamp(getCacheLastUpdateTimestamp());

        instance.setLastTimeToLive(getLastTimeToLive());
        instance.setLastPopulationTime(getLastPopulationTime());
        // Write options and the internal-update flag are not copied. The target keeps its own
        // values.
        instance.setOriginalContentType(getOriginalContentType());
        instance.setSourceCollectionURI(getSourceCollectionURI());
        return instance;
    }

    /**
     * to string representation
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        // Raw fields are printed, so null shows as "<null>" rather than the "" that getOriginalURI
        // returns.
        StringBuffer buffer = new StringBuffer("MetaData[");
        buffer.append("val-version(").append(m_validationVersion).append("):");
        buffer.append("uri(").append(m_originalURI != null ? m_originalURI : "<null>").append(")");
        buffer.append("LUTc(").append(m_cacheLastUpdateTimestamp).append("):");
        buffer.append("LUTs(").append(m_sourceLastUpdateTimestamp).append("):");
        buffer.append("TTLc(").append(m_lastTimeToLive).append("):");
        buffer.append("LPTc(").append(m_lastPopulationTime).append("):");
        buffer.append("c-t(").append(m_originalContentType != null ? m_originalContentType : "<null>").append(")");
        buffer.append("source-URI(").append(m_sourceCollectionURI != null ? m_sourceCollectionURI : "<null>").append(")");
        return buffer.append("]").toString();
    }


    // internal stuff


    /**
     * Reads a string
     *
     * @param reader the reader
     * @return the string
     * @throws IOException on error
     */
    private String readString(NativeInputStreamReader reader) throws IOException {
        // The prefix is in bytes, and shifting by one gives the char count. For example, a prefix
        // of 6 means 3 chars.
        int len = reader.readUnsignedShort() >> 1;
        final UnsyncStringBuffer buffer = getBuffer();
        // The shared buffer is sized to the char count before it is filled directly.
        buffer.setLength(len);
        reader.read(buffer.getArray(), 0, len);
        return buffer.toString();
    }


    /**
     * Returns the string buffer instance
     *
     * @return the string buffer instance
     */
    protected final UnsyncStringBuffer getBuffer() {
        // The buffer is created lazily on first use and reused after that.
        if (m_buffer == null) {
            m_buffer = new UnsyncStringBuffer();
        }
        return m_buffer;
    }


    /**
     * Returns a new instance of this meta data object
     *
     * @return a new instance
     */
    public static MetaData newInstance() {
        // Requires the server and its database engine to be available. The engine decides the
        // concrete class.
        return Server.getInstance().getDatabaseEngine().newMetaData();
    }


    /**
     * Returns a new instance of this meta data object
     *
     * @param instruction the empty instruction
     * @param originalURI the original URI
     * @return a new instance
     */
    public static MetaData newInstance(XSBoolean instruction, String originalURI) {
        return Server.getInstance().getDatabaseEngine().newMetaData(instruction, originalURI);
    }
}
