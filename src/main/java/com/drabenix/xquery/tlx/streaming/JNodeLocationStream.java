/*
 * Reads a short header followed by four-byte integers from a native stream identified by a handle,
 * using one 65536-byte buffer. The first call to getHeader or nextAsInteger fills the buffer with
 * a single native read and takes the header from it. Later integers come from that same fill, with
 * no further native read. reset rewinds the native side and clears the local position, so the next
 * read fills the buffer again.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nio.NativeByteBuffer;

public class JNodeLocationStream {
    
    private final long m_handle;
    private int m_header;
    private boolean m_isHeaderRead;
    private NativeByteBuffer m_buffer;
    private int m_offset;
    /**
     * Bytes still unread after the header and any integers already consumed.
     */
    private int m_streamed;
    
    private static final int DEFAULT_SIZE = 65536;
    
    public JNodeLocationStream(long handle) {
        m_handle = handle;
        m_isHeaderRead = false;
        m_buffer = new NativeByteBuffer(DEFAULT_SIZE);
        m_offset = 0;
    }
    
    public void reset() throws TLException {
        reset(m_handle);
        m_buffer.clear();
        m_isHeaderRead = false;
        m_header = 0;
        m_offset = 0;
        m_streamed = 0;
    }
    
    public int getHeader() throws TLException {
        checkHeader();
        return m_header;
    }
    
    public int nextAsInteger() throws TLException {
        checkHeader();
        int integer = -1;
        // each integer takes four bytes of the stream
        if (m_streamed >= 4) {
            integer = NativeReader.readInt(m_buffer.getArray(), m_offset);
            m_offset += 4;
            m_streamed -= 4;
        }
        return integer;
    }
    
    private void checkHeader() throws TLException {
        if (!m_isHeaderRead) {
            byte [] buffer = m_buffer.getArray();
            m_streamed = stream(m_handle, buffer, DEFAULT_SIZE, 0);
            // If the native read yields nothing, the header keeps its prior value and m_streamed
            // is not positive, so nextAsInteger returns -1; the read flag is still set, so there
            // is no retry until reset.
            if (m_streamed > 0) {
                m_header = NativeReader.readShort(buffer, m_buffer.getOffset());
                m_offset += NativeShort.LENGTH_IN_BYTES;
                m_streamed -= NativeShort.LENGTH_IN_BYTES;
            }
            m_isHeaderRead = true;
        }
    }
    
    public native int stream(long handle, byte []buffer, int length, int offset) 
    throws TLException;
    
    public native void reset(long handle) throws TLException;
}
