package com.drabenix.server.xquery.update;

import com.drabenix.error.PoolException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.nio.NativeCharBuffer;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

/**
 * This class provides the implementation for a recyclable NativeCharBufferPool.
 *
 */

public class NativeCharBufferPool extends BaseObjectPool {

    /**
     * Fixed at class initialization from the data model's maximum node size. The byte pool's size
     * is derived from this value.
     */
    public final static int BUFFER_SIZE =
        DataModelV3.getInstance().getMaxNodeSize();

    private static final String UNIQUE_POOL_KEY =
        "nativecharbuffer_pool";

    public static final int MIN_MEMORY_POOL = 5;
    public static final int MAX_MEMORY_POOL = 40;

    /**
     * This class is the base type for all content elements in this template.
     */

    public final class Buffer extends NativeCharBuffer {

        private final NativeCharBufferPool m_owner;

        /**
         * The ids start at 1 and increase in creation order, so each buffer's hash code stays the
         * same whatever its contents.
         */
        private final int m_id;

        public Buffer(NativeCharBufferPool owner) {
            super(BUFFER_SIZE);

            m_owner = owner;
            m_id = m_owner.nextId();
        }

        public void release() {
            m_owner.release(this);
        }

        @Override
        public int hashCode() {
            return m_id;
        }
    }

    /**
     * This member holds the last identifier handed out to a content object.
     */

    private int m_nextId = 0;

    /**
     * This method creates a new instance of the content objects managed by
     * the pool.
     *
     * @return a reference to the new content item.
     */

    protected final Object createContent() {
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
        // This only checks the type; contents are not cleared on return.
        assert content instanceof NativeCharBuffer :
            "NativeCharBufferPool::resetContent(): content is not a NativeCharBuffer.";
    }

    /**
     * This method expires a content object. It is typically used to release
     * resources associated with the content object. The method is invoked
     * only for invalid content.
     *
     * @param content a reference to a content object.
     */

    protected final void expireContent(Object content) {
        assert content instanceof NativeCharBuffer :
            "NativeCharBufferPool::resetContent(): content is not a NativeCharBuffer.";
    }

    /**
     * This method pulls a NativeCharBuffer from the pool. If none is available
     * in the free queue, one is created.
     *
     * @return a reference to a NativeCharBuffer instance.
     */

    public final NativeCharBuffer acquire() {
        // Returns null when the pool fails, so callers must handle a missing buffer.
        try {
            return (NativeCharBuffer) checkout();
        } catch (PoolException exception) {

            debug(exception);
            return null;
        }
    }

    /**
     * This method returns a NativeCharBuffer to the pool.
     *
     * @param value a reference to a NativeCharBuffer.
     */

    public final void release(NativeCharBuffer value) {
        assert value != null :
            "NativeCharBufferPool::release(): buffer is null.";

        try {
            checkin(value);
        } catch (PoolException exception) {

            debug(exception);
        }
    }

    /**
     * This method terminates the pool correctly.
     */

    public final void release() {
        // The check for outstanding buffers runs only with assertions enabled; otherwise the pool
        // closes regardless.
        assert getCheckedOutCount() == 0 :
            "NativeCharBufferPool::release(): " + getCheckedOutCount() +
            " buffers are still checked out!";

        close();
    }

    /**
     * This method returns the next identifier for a new content object.
     *
     * @return an identifier.
     */

    protected final synchronized int nextId() {
        // Synchronized so that buffers created at the same time still get distinct ids.
        return ++m_nextId;
    }

    /**
     * This method creates and initializes a new instance of the pool.
     *
     * @return a reference to the new pool.
     */

    public static NativeCharBufferPool newInstance() {
        // Returns null if the factory fails; capacities are set only on success.
        PoolFactory factory = PoolFactory.getInstance();
        String key = NativeCharBufferPool.class.getName();

        NativeCharBufferPool pool;
        try {

            pool = (NativeCharBufferPool) factory.createPool(UNIQUE_POOL_KEY, key);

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
