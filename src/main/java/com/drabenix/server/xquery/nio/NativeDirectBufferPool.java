package com.drabenix.server.xquery.nio;

import com.drabenix.server.xquery.update.UpdateBufferPool;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.nio.NativeByteDirectBuffer;
import com.drabenix.util.nio.NativeCharDirectBuffer;

/**
 * This class encapsulates a reusable pool of native direct buffers (byte
 * and character) for the update module. Uses two pools, a
 * <strong>NativeCharDirectBufferPool</strong> for character buffers and a
 * <strong>NativeByteDirectBufferPool</strong> for byte buffers.
 *
 */
public class NativeDirectBufferPool implements UpdateBufferPool {


    //
    // Constants
    //

    /** Singleton Instance */
    private static final NativeDirectBufferPool DIRECT_BUFFER_POOL = new NativeDirectBufferPool();

    /**
     * The Direct Buffer Pool for character buffers.
     */
    private static final NativeCharDirectBufferPool CHAR_DIRECT_BUFFER_POOL;

    /**
     * The Direct Buffer Pool for byte buffers.
     */
    private static final NativeByteDirectBufferPool BYTE_DIRECT_BUFFER_POOL;

    static {
        // Static fields initialize in textual order, so DIRECT_BUFFER_POOL is already built when
        // this block runs. That works only because the constructor does not touch either pool.
        try {
            CHAR_DIRECT_BUFFER_POOL = NativeCharDirectBufferPool.newInstance();
            BYTE_DIRECT_BUFFER_POOL = NativeByteDirectBufferPool.newInstance();
        }
        catch (Exception e) {
            // Any failure here aborts class initialization, so getInstance() cannot be reached
            // afterwards.
            throw new RuntimeException("Could not create native buffer pool!");
        }
    }


    //
    // Public methods
    //

    /**
     *
     * Get static instance of NativeDirectBufferPool
     *
     * @return a <code>NativeDirectBufferPool</code> value
     */
    public static NativeDirectBufferPool getInstance() {
        return DIRECT_BUFFER_POOL;
    }

    /**
     * Private constructor; use {@link #getInstance()}.
     *
     */
    private NativeDirectBufferPool() {
        super();
    }


    /**
     * Acquires a native character buffer from the pool.
     *
     * @return a native character buffer
     */
    public final NativeBuffer acquireCharBuffer() {
        // clear() is needed because the pools never reset a buffer on checkin. A failed checkout
        // returns null.
        NativeCharDirectBuffer buf = CHAR_DIRECT_BUFFER_POOL.acquire();
        if (buf == null) {
            throw new IllegalStateException("Could not acquire native character buffer!");
        }
        buf.clear();
        return buf;
    }

    /**
     * Acquires a native byte buffer from the pool.
     *
     * @return a native byte buffer
     */
    public final NativeBuffer acquireByteBuffer() {
        // Same as acquireCharBuffer(): the buffer is cleared here because checkin leaves contents
        // in place.
        NativeByteDirectBuffer buf = BYTE_DIRECT_BUFFER_POOL.acquire();
        if (buf == null) {
            throw new IllegalStateException("Could not acquire native byte buffer!");
        }
        buf.clear();
        return buf;
    }


} // class NativeDirectBufferPool
