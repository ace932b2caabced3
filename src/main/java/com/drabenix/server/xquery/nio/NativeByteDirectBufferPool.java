package com.drabenix.server.xquery.nio;

import com.drabenix.error.PoolException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.util.nio.NativeByteDirectBuffer;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.util.npool.PoolFactory;

/**
 * A pool of NativeByteDirectBuffers
 *
 * @see BaseObjectPool
 */
public class NativeByteDirectBufferPool extends BaseObjectPool {


    //
    // CONSTANTS
    //

    /**
     * m_numBytes that every NativeByte can store
     */
    public static final int BUFFER_SIZE =
        NativeCharDirectBufferPool.BUFFER_SIZE << 1;
	
    /**
     * Passed to PoolFactory.createPool together with this class name. It differs from the char
     * pool's key, so the two pools are created separately.
     */
    private static final String UNIQUE_POOL_KEY = "nativebytedirectbuffer_pool";
    
    /**
     * Applied in newInstance() right after the factory creates the pool. Each pooled buffer holds
     * BUFFER_SIZE bytes, so 40 buffers take 40 * BUFFER_SIZE bytes.
     */
    public static final int MIN_MEMORY_POOL = 5;
    public static final int MAX_MEMORY_POOL = 40;


    //
    // BASEOBJECTPOOL METHODS
    //

    /**
     * Creates the actual content object that will go into the pool.
     * In our case here we want our objects to be objects of the
     * inner class Buffer.
     *
     * @return  a newly created instance of a Buffer object.
     * @see     com.drabenix.util.npool.BaseObjectPool#createContent
     */
    protected final Object createContent() {
        // Each Buffer keeps this pool as its owner so that Buffer.release() can hand it back here.
        return new Buffer(this);
    } // createContent():Object




    /**
     * This method is called in order to verify that an object is still
     * valid for future re-use.
     * <p>
     * In our case here, we don't care so we simply return true.
     *
     * @return  true
     */
    protected final boolean validateContent(Object content) {
        // Buffers are never rejected for reuse. Their contents are not checked, so callers clear a
        // buffer after acquiring it, as NativeDirectBufferPool does.
        return true;
    } // validateContent():boolean




    /**
     * This method is called on an object before its check in the pool.
     * <p>
     * In our case here, we only check the type of the content.
     */
    protected final void resetContent(Object content) {

        // Only a type check, and it runs only with assertions enabled. Position and contents are
        // left as the last holder left them.
        assert content instanceof NativeByteDirectBuffer :
            "NativeByteDirectBufferPool::resetContent(): " +
            "content is not a NativeByteDirectBuffer.";

    } // resetContent():void




    /**
     * This method is called when the expired buffer is removed from the
     * pool.
     * <p>
     * In our case here, we only check the type of the content.
     */
    protected final void expireContent(Object content) {

        // Only a type check; nothing is freed or reset when a buffer expires.
        assert content instanceof NativeByteBuffer :
            "NativeByteDirectBufferPool::expireContent(): " +
            "content is not a NativeByteDirectBuffer.";

    } // expireContent(Object)
    

    //
    // PUBLIC METHODS
    //

	
    /**
     * Acquires an instance of NativeByteDirectBuffer from the pool.
     *
     * @return  an instance of NativeByteDirectBuffer checked out from the pool,
     *          or null if the checkout failed.
     * @see PoolException
     */
    public final synchronized NativeByteDirectBuffer acquire() {
        // Synchronized on this pool, like both release methods, so acquire and release from
        // different threads are serialized on the same lock.
        try {
            return (NativeByteDirectBuffer) checkout();
        }
        catch (PoolException exception) {
            // A checkout failure is only logged at debug level. The caller gets null and must
            // check for it.
            debug(exception);
        }
        return null;

    } // acquire:Object




    /**
     * Releases a an instance of NativeByteDirectBuffer and sends it back to
     * the pool to be reused later.
     *
     * @param buffer    the NativeByteDirectBuffer instance to release to the pool.
     * @see             #checkin
     * @see PoolException
     */
    public final synchronized void release(NativeByteDirectBuffer buffer) {

        // Checked only when assertions are enabled.
        assert buffer != null :
            "NativeByteDirectBufferPool::release(): buffer is null.";

        try {
            // A checkin failure is logged and swallowed; the caller is not told that the buffer
            // did not return to the pool.
            checkin(buffer);
        }
        catch (PoolException exception) {
            debug(exception);
        }

    } // release(NativeByteDirectBuffer)




    /**
     * Closes the pool and all underlying working resources.
     * <p>
     * Warning: Once closed, all NativeByteDirectBuffers are lost. Use at
     * your own risks.
     *
     * @see BaseObjectPool#close
     */
    public final synchronized void release() {

        // This no-argument overload closes the whole pool, unlike release(buffer) and
        // Buffer.release(), which return a single buffer. The assertion expects every buffer to be
        // checked in first.
        assert getCheckedOutCount() == 0 :
            "NativeByteDirectBufferPool::release(): " +
            getCheckedOutCount()    +
            " buffers are still checked out!";

        close();

    } // release()

    /**
     * Returns an instance of NativeByteDirectBufferPool.
     *
     * @return          an instance of NativeByteDirectBufferPool, or null
     *                  if the pool could not be created
     * @see PoolFactory
     * @see PoolFactory#createPool
     * @see PoolException
     */
    public static NativeByteDirectBufferPool newInstance() {

        PoolFactory   factory  = PoolFactory.getInstance();
        String        poolname = NativeByteDirectBufferPool.class.getName();
		
        NativeByteDirectBufferPool pool;

        try {
            // The pool is built by PoolFactory from this class name rather than with new. The cast
            // relies on the factory creating an instance of this class.
            pool = (NativeByteDirectBufferPool) factory.createPool(UNIQUE_POOL_KEY, poolname);
			// Capacities are set only after creation succeeds, and only on this path.
			pool.setMinimumCapacity(MIN_MEMORY_POOL);
			pool.setMaximumCapacity(MAX_MEMORY_POOL);		
        }
        catch (PoolException exception) {
            // A factory failure yields null instead of an exception.
            pool = null;
        }

        return pool;

    } // newInstance():NativeByteDirectBufferPool




    //
    // PRIVATE METHODS
    //

    /** Select debug outputs. */
    private static void debug(PoolException exception) {
        TraceLogMessage.debug(exception);
    } // debug(PoolException)





    //
    // CLASSES
    //

    /**
     * Inner class definition of Buffer that extends from NativeByteDirectBuffer.
     *
     */
    public final class Buffer extends NativeByteDirectBuffer {


        //
        // MEMBERS
        //

        /** Our owner. */
        private NativeByteDirectBufferPool m_owner;


        //
        // CONSTRUCTORS
        //

        /**
         * Constructor.
         *
         * @param owner the pool that is creating this buffer.
         */
        public Buffer(NativeByteDirectBufferPool owner) {
            // BUFFER_SIZE is twice the char pool's BUFFER_SIZE; for example, a char size of 4096
            // gives 8192 bytes here.
            super(BUFFER_SIZE);
            m_owner = owner;

        } // Buffer(NativeByteDirectBufferPool)


        //
        // NATIVEBYTEBUFFER METHODS
        //

        /**
         * Releases the buffer back to the pool that created it.
         */
        public void release() {
            // Goes through the owner's synchronized release(buffer), so it takes the same lock as
            // acquire().
            m_owner.release(this);

        } // release()


    } // class Buffer


} // class NativeByteDirectBufferPool
