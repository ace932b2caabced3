/*
 * Gives AsyncManager one fixed set of native operations: create and delete the native manager,
 * register, unregister and clear actions, and block for the next signalled action. When the class
 * loads, it chooses once between two implementations. One forwards each call to the private native
 * methods. The other is a fallback whose every method throws a TLException. Each public static
 * method only delegates to the chosen INSTANCE, so callers never learn which one is active.
 */
package com.drabenix.server.async;

import com.drabenix.error.TLException;

public abstract class AsyncManagerNative
{
	protected abstract void addNativeImpl(long manager, long action) throws TLException;
	protected abstract void removeNativeImpl(long manager, long action) throws TLException;
	protected abstract void removeAllNativeImpl(long manager) throws TLException;
	protected abstract int waitNextActionNativeImpl(long manager) throws TLException;
	protected abstract long createCAsyncManagerObjectNativeImpl() throws TLException;
	protected abstract void deleteCAsyncManagerObjectNativeImpl(long manager) throws TLException; 


    public static void addNative(long manager, long action) throws TLException
    {
        INSTANCE.addNativeImpl(manager, action);
    }
    public static void removeNative(long manager, long action) throws TLException
    {
        INSTANCE.removeNativeImpl(manager, action);
    }
    public static void removeAllNative(long manager) throws TLException
    {
        INSTANCE.removeAllNativeImpl(manager);
    }
    /**
     * Blocks until the native manager signals; AsyncManager.run reads the int as a position in its
     * action list, or reads a below-range value as a request to release an action.
     */
    public static int waitNextActionNative(long manager) throws TLException
    {
        return INSTANCE.waitNextActionNativeImpl(manager);
    }
    /**
     * The returned value is the manager pointer that every other method here takes as its manager
     * argument.
     */
    public static long createCAsyncManagerObjectNative() throws TLException
    {
        return INSTANCE.createCAsyncManagerObjectNativeImpl();
    }
    public static void deleteCAsyncManagerObjectNative(long manager) throws TLException
    {
        INSTANCE.deleteCAsyncManagerObjectNativeImpl(manager);
    }

    private static final AsyncManagerNative INSTANCE;
    /**
     * This library load is separate from the one in AsyncActionNative, so each class picks its
     * implementation on its own; load failures are swallowed and select the fallback.
     */
    static
    {
        ActualAsyncManagerNative tmp;
        try
        {
            System.loadLibrary(AsyncManager.ASYNC_NOTIFICATION_LIBRARY_NAME);
            tmp = new ActualAsyncManagerNative();
        }
        catch (final Exception | UnsatisfiedLinkError e)
        {
            // native library unavailable: fall back to the unsupported implementation
            tmp = null;
        }

        INSTANCE = (tmp != null) ? tmp : new DummyAsyncManagerNative();
    }

    /**
     * Keeps the native methods private, so they are reached only through INSTANCE after the
     * library has loaded.
     */
    private static final class ActualAsyncManagerNative
            extends AsyncManagerNative
    {

        protected final void addNativeImpl(final long manager, final long action)
                throws TLException
        {
            add(manager, action);
        }

        protected final void removeNativeImpl(final long manager, final long action)
                throws TLException
        {
            remove(manager, action);
        }

        protected final void removeAllNativeImpl(final long manager)
                throws TLException
        {
            removeAll(manager);
        }

        protected final int waitNextActionNativeImpl(final long manager)
                throws TLException
        {
            return waitNextAction(manager);
        }

        protected final long createCAsyncManagerObjectNativeImpl()
                throws TLException
        {
            return createCAsyncManagerObject();
        }

        protected final void deleteCAsyncManagerObjectNativeImpl(final long manager)
                throws TLException
        {
            deleteCAsyncManagerObject(manager);
        }
    }
    
    /**
     * Used when the library did not load; every method throws through unsupportedError, so its
     * return values are never produced.
     */
    private static final class DummyAsyncManagerNative
            extends AsyncManagerNative
    {

        protected final void addNativeImpl(final long manager, final long action)
                throws TLException
        {
            unsupportedError();
        }

        protected final void removeNativeImpl(final long manager, final long action)
                throws TLException
        {
            unsupportedError();
        }

        protected final void removeAllNativeImpl(final long manager)
                throws TLException
        {
            unsupportedError();
        }

        protected final int waitNextActionNativeImpl(final long manager)
                throws TLException
        {
            unsupportedError();
            // Never returned, because unsupportedError throws first.
            return -1;
        }

        protected final long createCAsyncManagerObjectNativeImpl()
                throws TLException
        {
            unsupportedError();
            return 0;
        }

        protected final void deleteCAsyncManagerObjectNativeImpl(final long manager)
                throws TLException
        {
            unsupportedError();
        }
    }
  
	
    /**
     * Always throws a TLException wrapping a plain Exception with a fixed message.
     */
    void unsupportedError() throws TLException
    {
    	throw new TLException(new Exception ("Unsupported feature on Unix platform"));
    }
    
	/**
	 * Implemented in the tlasync library and linked only after System.loadLibrary succeeds;
	 * calling them without it would raise UnsatisfiedLinkError, which the fallback INSTANCE keeps
	 * callers from reaching.
	 */
	private static native void add(long manager, long action) throws TLException;
	private static native void remove(long manager, long action) throws TLException;
	private static native void removeAll(long manager) throws TLException;
	private static native int waitNextAction(long manager) throws TLException;
	private static native long createCAsyncManagerObject() throws TLException;
	private static native void deleteCAsyncManagerObject(long manager) throws TLException;

}
