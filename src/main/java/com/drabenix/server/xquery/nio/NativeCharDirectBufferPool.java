package com.drabenix.server.xquery.nio;

import com.drabenix.error.PoolException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.nio.NativeCharDirectBuffer;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

/**
 * A pool of NativeCharDirectBuffers
 *
 * @see BaseObjectPool
 */
public class NativeCharDirectBufferPool extends BaseObjectPool {


    //
    // CONSTANTS
    //

    /**
     * m_numBytes that every NativeChar can store
     */
    public static final int BUFFER_SIZE =
        DataModelV3.getInstance().getMaxNodeSize();
	
    /**
     * Passed to PoolFactory.createPool together with this class name. Every buffer in this pool is
     * BUFFER_SIZE long, the maximum node size that DataModelV3 reports when this class
     * initializes.
     */
    private static final String UNIQUE_POOL_KEY = "nativechardirectbuffer_pool";
    
    /**
     * Applied in newInstance() right after the factory creates the pool.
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
        // Buffers are never rejected for reuse. Contents are not checked, so callers clear a
        // buffer after acquiring it.
        return true;
    } // validateContent():boolean




    /**
     * This method is called on an object before its check in the pool.
     * <p>
     * In our case here, we only check the type of the content.
     */
    protected final void resetContent(Object content) {

        // Only a type check, and it runs only with assertions enabled. Position and contents are
        // not reset on checkin.
        assert content instanceof NativeCharDirectBuffer :
            "NativeCharDirectBufferPool::resetContent(): " +
            "content is not a NativeCharDirectBuffer.";

    } // resetContent():void




    /**
     * This method is called when the expired buffer is removed from the
     * pool.
     * <p>
     * In our case here, we only check the type of the content.
     */
    protected final void expireContent(Object content) {

        // Only a type check; nothing is freed when a buffer expires.
        assert content instanceof NativeCharDirectBuffer :
            "NativeCharDirectBufferPool::expireContent(): " +
            "content is not a NativeCharDirectBuffer.";

    } // expireContent(Object)
    

    //
    // PUBLIC METHODS
    //

	
    /**
     * Acquires an instance of NativeCharDirectBuffer from the pool.
     *
     * @return  an instance of NativeCharDirectBuffer checked out from the pool,
     *          or null if the checkout failed.
     * @see PoolException
     */
    public final NativeCharDirectBuffer acquire() {
        // Not synchronized here, unlike NativeByteDirectBufferPool.acquire().
        try {
            return (NativeCharDirectBuffer) checkout();
        }
        catch (PoolException exception) {
            // A checkout failure is only logged at debug level. The caller gets null and must
            // check for it.
            debug(exception);
        }
        return null;

    } // acquire:Object




    /**
     * Releases a an instance of NativeCharDirectBuffer and sends it back to
     * the pool to be reused later.
     *
     * @param buffer    the NativeCharDirectBuffer instance to release to the pool.
     * @see             #checkin
     * @see PoolException
     */
    public final void release(NativeCharDirectBuffer buffer) {

        // Checked only when assertions are enabled.
        assert buffer != null :
            "NativeCharDirectBufferPool::release(): buffer is null.";

        try {
            // A checkin failure is logged and swallowed.
            checkin(buffer);
        }
        catch (PoolException exception) {
            debug(exception);
        }

    } // release(NativeCharDirectBuffer)




    /**
     * Closes the pool and all underlying working resources.
     * <p>
     * Warning: Once closed, all NativeCharDirectBuffers are lost. Use at
     * your own risks.
     *
     * @see BaseObjectPool#close
     */
    public final void release() {

        // This overload closes the whole pool rather than returning one buffer. Every buffer is
        // expected to be checked in first.
        assert getCheckedOutCount() == 0 :
            "NativeCharDirectBufferPool::release(): " +
            getCheckedOutCount()    +
            " buffers are still checked out!";

        close();

    } // release()

    /**
     * Returns an instance of NativeCharDirectBufferPool.
     *
     * @return          an instance of NativeCharDirectBufferPool, or null
     *                  if the pool could not be created
     * @see PoolFactory
     * @see PoolFactory#createPool
     * @see PoolException
     */
    public static NativeCharDirectBufferPool newInstance() {

        PoolFactory   factory  = PoolFactory.getInstance();
        String        poolname = NativeCharDirectBufferPool.class.getName();

        NativeCharDirectBufferPool pool;

        try {
            // The cast relies on the factory building an instance of this class from its name.
            pool = (NativeCharDirectBufferPool) factory.createPool(UNIQUE_POOL_KEY, poolname);
			pool.setMinimumCapacity(MIN_MEMORY_POOL);
			pool.setMaximumCapacity(MAX_MEMORY_POOL);

        }
        catch (PoolException exception) {
            // A factory failure yields null instead of an exception.
            pool = null;
        }

        return pool;

    } // newInstance():NativeCharDirectBufferPool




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
     * Inner class definition of Buffer that extends from NativeCharDirectBuffer.
     *
     */
    public final class Buffer extends NativeCharDirectBuffer {


        //
        // MEMBERS
        //

        /** Our owner. */
        private NativeCharDirectBufferPool m_owner;


        //
        // CONSTRUCTORS
        //

        /**
         * Constructor.
         *
         * @param owner the pool that is creating this buffer.
         */
        public Buffer(NativeCharDirectBufferPool owner) {
            // The size is fixed when this class initializes; the byte pool doubles the same value.
            super(BUFFER_SIZE);
            m_owner = owner;

        } // Buffer(NativeCharDirectBufferPool)


        //
        // NATIVECHARBUFFER METHODS
        //

        /**
         * Releases the buffer back to the pool that created it.
         */
        public void release() {
            // Hands this buffer back to the pool that created it.
            m_owner.release(this);

        } // release()


    } // class Buffer


} // class NativeCharDirectBufferPool
