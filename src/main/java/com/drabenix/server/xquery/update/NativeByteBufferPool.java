package com.drabenix.server.xquery.update;

import com.drabenix.error.PoolException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.util.npool.PoolFactory;

/**
 * This class provides the implementation for a recyclable pool of NativeByteBuffers.
 *
 */

public class NativeByteBufferPool extends BaseObjectPool {

    /**
     * Twice the char buffer size: for example, 4096 gives 8192. A Java char takes two bytes.
     */
    public static final int BUFFER_SIZE =
        NativeCharBufferPool.BUFFER_SIZE << 1;

    /**
     * The key under which PoolFactory registers this pool; newInstance passes it along with the
     * class name.
     */
    private static final String UNIQUE_POOL_KEY =
        "nativebytebuffer_pool";

    /**
     * These bounds are applied only when newInstance succeeds.
     */
    public static final int MIN_MEMORY_POOL = 5;
    public static final int MAX_MEMORY_POOL = 40;

    /**
     * This class is the base type for all content elements in this template.
     */

    public final class Buffer extends NativeByteBuffer {

        private NativeByteBufferPool m_owner;

        public Buffer(NativeByteBufferPool owner) {
            super(BUFFER_SIZE);

            m_owner = owner;
        }

        public void release() {
            m_owner.release(this);
        }
    }



    /**
     * This method creates a new instance of the content objects managed by
     * the pool.
     *
     * @return a reference to the new content item.
     */

    protected final Object createContent() {
        // The base pool calls this when no free buffer is available.
        return new Buffer(this);
    }

    /**
     * This method validates a content object before it can be checked out
     * or returned to the free queue. If it returns false, the content object
     * is expired.
     *
     * @param content a reference to a content object.
     *
     * @return true is the content object is valid, false otherwise.
     */

    protected final boolean validateContent(Object content) {
        // Always valid, so buffers are never expired through validation.
        return true;
    }

    /**
     * This method resets a content object when it is returned to the free
     * queue for recycling. The method is invoked for both valid and invalid
     * content.
     *
     * @param content a reference to a content object.
     */

    protected final void resetContent(Object content) {
        // This only checks the type; contents are not cleared on return, so users clear a buffer
        // before writing, as NativeBufferWriter does.
        assert content instanceof NativeByteBuffer :
            "NativeByteBufferPool::resetContent(): content is not a NativeByteBuffer.";
    }

    /**
     * This method expires a content object. It is typically used to release
     * resources associated with the content object. The method is invoked
     * only for invalid content.
     *
     * @param content a reference to a content object.
     */

    protected final void expireContent(Object content) {
        assert content instanceof NativeByteBuffer :
            "NativeByteBufferPool::resetContent(): content is not a NativeByteBuffer.";
    }

    /**
     * This method pulls a NativeByteBuffer from the pool. If none is available
     * in the free queue, one is created.
     *
     * @return a reference to a NativeByteBuffer instance.
     */

    public final synchronized NativeByteBuffer acquire() {

        // Returns null when the pool fails, so callers must handle a missing buffer.
        try {
            return (NativeByteBuffer) checkout();
        } catch (PoolException exception) {

            debug(exception);
            return null;
        }
    }

    /**
     * This method returns a NativeByteBuffer to the pool.
     *
     * @param value a reference to a NativeByteBuffer.
     */

    public final synchronized void release(NativeByteBuffer value) {

        assert value != null :
            "NativeByteBufferPool::release(): buffer is null.";

        try {
            checkin(value);
        } catch (PoolException exception) {

            debug(exception);
        }
    }


    /**
     * This method terminates the pool correctly.
     */

    public final synchronized void release() {

        // The check for outstanding buffers runs only with assertions enabled; otherwise the pool
        // closes regardless.
        assert getCheckedOutCount() == 0 :
            "NativeByteBufferPool::release(): " + getCheckedOutCount() +
                " buffers are still checked out!";

        close();
    }


    /**
     * This method creates and initializes a new instance of the pool.
     *
     * @return a reference to the new pool.
     */

    public static NativeByteBufferPool newInstance() {

        // Returns null if the factory fails; capacities are set only on success.
        NativeByteBufferPool pool;

        PoolFactory factory = PoolFactory.getInstance();
        String key = NativeByteBufferPool.class.getName();

        try {

            pool = (NativeByteBufferPool) factory.createPool(UNIQUE_POOL_KEY, key);

            pool.setMinimumCapacity(MIN_MEMORY_POOL);
            pool.setMaximumCapacity(MAX_MEMORY_POOL);

        } catch (PoolException exception) {
            pool = null;
        }

        return pool;
    }


    /**
     * This method dumps a debug message.
     *
     * @param exception a reference to a pool exception.
     */

    private static void debug(PoolException exception) {

        TraceLogMessage.debug(exception);
    }
}
