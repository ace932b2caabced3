package com.drabenix.server.xquery.update;

import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.util.nio.NativeCharBuffer;

/**
 * A pool of native buffers. These buffers are used to hold
 * the temporary representation of text data for elements and
 * attributes. There are two pools: one for character data and one for
 * byte data.
 */
public class NativeBufferPool  implements UpdateBufferPool {


    //
    // Members
    //

    /** The pool of CharBuffers. */
    private final static NativeCharBufferPool m_charBufferPool;

    /** The pool of ByteBuffers. */
    private final static NativeByteBufferPool m_byteBufferPool;



    // the singleton instance
    private final static NativeBufferPool BUFFER_POOL 
    	= new NativeBufferPool();



    static {
        // Static fields initialize in textual order, so BUFFER_POOL is built before this block
        // runs. The constructor is empty, so it needs neither pool.
        try {
            m_charBufferPool = NativeCharBufferPool.newInstance();
            m_byteBufferPool = NativeByteBufferPool.newInstance();
        }
        catch (Exception e) {
            // Any failure aborts class initialization, so getInstance() is unusable afterwards.
            throw new RuntimeException("Could not create native buffer pool!");
        }
    }

    /**
     * Constructor.
     * <p>
     * <strong>Note:</strong>
     * This is a global object, for a reusable pool.
     */
    private NativeBufferPool() {
    } // <init>()

    /**
     * The same instance is returned on every call.
     */
    public static NativeBufferPool getInstance() {
    	return BUFFER_POOL;
    } // getInstance()




    //
    // Public methods
    //

    /**
     * Acquires a native character buffer from the pool.
     *
     * @return a native character buffer
     */
    public final NativeBuffer acquireCharBuffer() {
    	// Cleared before it is handed out, so each caller starts from an empty buffer whatever the
    	// previous holder left in it.
    	NativeCharBuffer buf = m_charBufferPool.acquire();
    	if (buf == null) {
    	    throw new IllegalStateException("Could not acquire native character buffer!");
    	}
    	buf.clear();
        return buf;
    } // acquireCharBuffer():NativeBuffer

    /**
     * Acquires a native byte buffer from the pool.
     *
     * @return a native byte buffer
     */
    public final NativeBuffer acquireByteBuffer() {
    	// Cleared for the same reason as the char buffer.
    	NativeByteBuffer buf = m_byteBufferPool.acquire();
    	if (buf == null) {
    	    throw new IllegalStateException("Could not acquire native byte buffer!");
    	}
    	buf.clear();
        return buf;
    } // acquireByteBuffer():NativeBuffer

    /**
     * Releases a char buffer.
     *
     * @param buffer the char buffer to release
     */
    public final void releaseCharBuffer(NativeCharBuffer buffer) {

    	// Checked only when assertions are enabled. Buffers from acquireCharBuffer() belong back
    	// here.
    	assert buffer != null;
    	m_charBufferPool.release(buffer);

    } // releaseCharBuffer(NativeCharBuffer)

    /**
     * Releases a native byte buffer.
     *
     * @param buffer the native byte buffer to release
     */
    public final void releaseByteBuffer(NativeByteBuffer buffer) {

    	// Checked only when assertions are enabled. Buffers from acquireByteBuffer() belong back
    	// here.
    	assert buffer != null;
    	m_byteBufferPool.release(buffer);

    } // releaseByteBuffer(NativeByteBuffer)


} // class NativeBufferPool
