/*
 * Stores an action value under a handle and reads it back through native code, choosing its
 * implementation once when the class loads. If the async notification library loads, the two
 * static methods forward to the private native setHandle and getHandle. Otherwise they reach a
 * fallback whose every call throws a TLException.
 */
package com.drabenix.server.async;

import com.drabenix.error.TLException;

public abstract class AsyncActionNative 
{
	protected abstract void setHandleNativeImpl(long handle, long action) throws TLException;
	protected abstract long getHandleNativeImpl(long action) throws TLException;

    public static void setHandleNative(long handle, long action) throws TLException
    {
        INSTANCE.setHandleNativeImpl(handle, action);
    }
    public static long getHandleNative(long handle) throws TLException
    {
        return INSTANCE.getHandleNativeImpl(handle);
    }

    private static final AsyncActionNative INSTANCE;
    /**
     * Any Exception or UnsatisfiedLinkError from loading the library is swallowed, so a missing
     * library selects the fallback instead of failing class initialization.
     */
    static
    {
        ActualAsyncActionNative tmp;
        try
        {
            System.loadLibrary(AsyncManager.ASYNC_NOTIFICATION_LIBRARY_NAME);
            tmp = new ActualAsyncActionNative();
        }
        catch (final Exception | UnsatisfiedLinkError e)
        {
            // native library unavailable: fall back to the unsupported implementation
            tmp = null;
        }

        INSTANCE = (tmp != null) ? tmp : new DummyAsyncActionNative();
    }

    private static final class ActualAsyncActionNative
            extends AsyncActionNative
    {

        protected final void setHandleNativeImpl(final long handle, final long action)
                throws TLException
        {
            setHandle(handle, action);
        }

        protected final long getHandleNativeImpl(final long action)
                throws TLException
        {
            return getHandle(action);
        }
    }
    
    /**
     * Used when the library did not load; both methods throw through unsupportedError, so the
     * return 0 below is never reached.
     */
    private static final class DummyAsyncActionNative
            extends AsyncActionNative
    {

        protected final void setHandleNativeImpl(final long handle, final long action)
                throws TLException
        {
            unsupportedError();
        }

        protected final long getHandleNativeImpl(final long action)
                throws TLException
        {
            unsupportedError();
            return 0;
        }
    }


    /**
     * Always throws, wrapping a plain Exception with a fixed message in a TLException.
     */
    void unsupportedError() throws TLException
    {
    	throw new TLException(new Exception ("Unsupported feature on Unix platform"));
    }
    
	private static native void setHandle(long handle, long action) throws TLException;
	private static native long getHandle(long action) throws TLException;


}
