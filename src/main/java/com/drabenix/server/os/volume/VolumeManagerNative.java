/*
 * Static facade over the native device-change and volume-query calls that VolumeManager uses. The
 * class initializer tries to load the tlasync library and, on success, installs
 * ActualVolumeManagerNative, which forwards each call to a private native method. If loading or
 * construction throws an Exception or UnsatisfiedLinkError, it installs DummyVolumeManagerNative
 * instead, and every method of that class throws TLException. Each public static method only
 * delegates to the matching Impl method on INSTANCE, so callers never branch on which one was
 * chosen.
 */
package com.drabenix.server.os.volume;

import com.drabenix.error.TLException;

public abstract class VolumeManagerNative { 
	
    /**
     * INSTANCE is chosen once, during class initialization, and never replaced afterwards.
     */
    private static final VolumeManagerNative INSTANCE;
    
    static {
        // A local is used because assigning the final static field in both the try and the catch
        // would not satisfy Java's definite-assignment rule for finals.
        VolumeManagerNative i;
        
        try {
            System.loadLibrary("tlasync");
            
            i = new ActualVolumeManagerNative();
        }
        catch (Exception | UnsatisfiedLinkError e) {
            // This branch is reached when loadLibrary fails, typically with UnsatisfiedLinkError.
            // That type is an Error, not an Exception, so it must be named beside Exception to be
            // caught. From then on, calls report an unsupported feature instead of the class
            // failing to load.
            i = new DummyVolumeManagerNative();
        }
        
        INSTANCE = i;
    }
    
    /**
     * Each Impl method pairs with one public static wrapper and one private native method. Handles
     * are longs produced and consumed only by the native side.
     */
    protected abstract long createCEventHookObjectNativeImpl() throws TLException;
    protected abstract void deleteCEventHookObjectNativeImpl(long eventHookHandle) throws TLException;    
    /**
     * VolumeManager passes its shared m_buffer here, and execute later reads the event type, flags
     * and drive mask from it.
     */
    protected abstract long createCDeviceChangeHandlerNativeImpl(long eventHookHandle, char[] buffer) throws TLException;
    protected abstract void deleteCDeviceChangeHandlerNativeImpl(long actionHandle, long eventHookHandle) throws TLException;
    protected abstract void nativeListenNativeImpl(long actionHandle, long eventHookHandle) throws TLException;
    protected abstract int getVolumesNativeImpl() throws TLException;
    /**
     * VolumeManager.listVolumes reads a serial number and then a drive-type code from driveType,
     * two chars each. A false result makes it skip that drive.
     */
    protected abstract boolean getVolumeInfoNativeImpl(char drive, char[] driveType) throws TLException;

    public static long createCEventHookObjectNative() throws TLException {
        return INSTANCE.createCEventHookObjectNativeImpl();
    }
    
    public static void deleteCEventHookObjectNative(long eventHookHandle) throws TLException {
        INSTANCE.deleteCEventHookObjectNativeImpl(eventHookHandle);
    }
    
    public static long createCDeviceChangeHandlerNative(long eventHookHandle, char[] buffer) throws TLException {
        return INSTANCE.createCDeviceChangeHandlerNativeImpl(eventHookHandle, buffer);
    }
    
    public static void deleteCDeviceChangeHandlerNative(
        long actionHandle,
        long eventHookHandle) throws TLException
    {
        INSTANCE.deleteCDeviceChangeHandlerNativeImpl(actionHandle, eventHookHandle);
    }
    
    public static void nativeListenNative(
        long actionHandle,
        long eventHookHandle) throws TLException
    {
        INSTANCE.nativeListenNativeImpl(actionHandle, eventHookHandle);
    }
    
    public static int getVolumesNative() throws TLException {
        return INSTANCE.getVolumesNativeImpl();
    }
    
    public static boolean getVolumeInfoNative(
        char drive,
        char[] driveType) throws TLException
    {
        return INSTANCE.getVolumeInfoNativeImpl(drive, driveType);
    }
    
    /**
     * Shared by the dummy implementation, this always throws, so the return statements after its
     * calls are never reached.
     */
    void unsupportedError() throws TLException {
    	throw new TLException(new Exception("Unsupported feature on Unix platform"));
    }
    
    /**
     * These are private, so they are called only from ActualVolumeManagerNative, which is created
     * only after loadLibrary has returned.
     */
    private native static long createCEventHookObject() throws TLException;
    private native static void deleteCEventHookObject(long eventHookHandle) throws TLException;    
    private native static long createCDeviceChangeHandler(long eventHookHandle, char[] buffer) throws TLException;
    private native static void deleteCDeviceChangeHandler(long actionHandle, long eventHookHandle) throws TLException;
    private native static void nativeListen(long actionHandle, long eventHookHandle) throws TLException;
    private native static int getVolumes() throws TLException;
    private native static boolean getVolumeInfo(char drive, char[] driveType) throws TLException;
    
    /**
     * This fallback is used when the library did not load. VolumeManager.initialize fails at its
     * first step, createEventHook, because every method here throws.
     */
    private static final class DummyVolumeManagerNative extends VolumeManagerNative {
        
        protected final long createCEventHookObjectNativeImpl() throws TLException {
            unsupportedError();
            // This line is never reached because unsupportedError throws, but Java still requires
            // a return value.
            return -1;
        }

        protected final void deleteCEventHookObjectNativeImpl(long eventHookHandle) throws TLException {
            unsupportedError();
        }

        protected final long createCDeviceChangeHandlerNativeImpl(long eventHookHandle, char[] buffer)
            throws TLException
        {
            unsupportedError();
            return -1;
        }

        protected final void deleteCDeviceChangeHandlerNativeImpl(long actionHandle, long eventHookHandle)
            throws TLException
        {
            unsupportedError();
        }

        protected final void nativeListenNativeImpl(long actionHandle, long eventHookHandle) throws TLException {
            unsupportedError();
        }

        protected final int getVolumesNativeImpl() throws TLException {
            unsupportedError();
            return -1;
        }

        protected final boolean getVolumeInfoNativeImpl(char drive, char[] driveType)
            throws TLException
        {
            unsupportedError();
            return false;
        }
        
    }
    
    /**
     * Each method passes its arguments unchanged to the matching private native method and returns
     * that method's result.
     */
    private static final class ActualVolumeManagerNative extends VolumeManagerNative {
        
          protected final long createCEventHookObjectNativeImpl() throws TLException {
              return VolumeManagerNative.createCEventHookObject();
          }
          protected final void deleteCEventHookObjectNativeImpl(long eventHookHandle) throws TLException {
              VolumeManagerNative.deleteCEventHookObject(eventHookHandle);
          }
          protected final long createCDeviceChangeHandlerNativeImpl(long eventHookHandle, char[] buffer)
              throws TLException
          {
              return VolumeManagerNative.createCDeviceChangeHandler(eventHookHandle, buffer);
          }
          protected final void deleteCDeviceChangeHandlerNativeImpl(long actionHandle, long eventHookHandle)
              throws TLException
          {
              VolumeManagerNative.deleteCDeviceChangeHandler(actionHandle, eventHookHandle);
          }
          protected final void nativeListenNativeImpl(long actionHandle, long eventHookHandle)
              throws TLException
          {
              VolumeManagerNative.nativeListen(actionHandle, eventHookHandle);
          }
          /**
           * The returned bitmask is walked by VolumeManager.listVolumes from the lowest bit, which
           * is drive A. A zero result ends that walk immediately.
           */
          protected final int getVolumesNativeImpl() throws TLException {
              return VolumeManagerNative.getVolumes();
          }
          protected final boolean getVolumeInfoNativeImpl(char drive, char[] driveType)
              throws TLException
          {
              return VolumeManagerNative.getVolumeInfo(drive, driveType);
          }
        
    }
}
