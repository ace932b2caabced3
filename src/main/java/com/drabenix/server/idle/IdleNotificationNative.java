/*
 * Hides whether the idle-notification native library could be loaded, behind one set of static
 * entry points. The class initializer picks one implementation for the whole JVM and stores it in
 * INSTANCE, and each public static method forwards to the matching Impl method on it.
 * ActualIdleNotificationNative passes calls to the private native methods of the tlasync library,
 * while DummyIdleNotificationNative throws a TLException for every operation. A long handle from
 * createCIdleNotificationNative is what the listen and delete calls take.
 */
package com.drabenix.server.idle;

import com.drabenix.error.TLException;

public abstract class IdleNotificationNative
{
	static
	{
		IdleNotificationNative inn = null;
		try
		{
			// The fallback is chosen if any step in this block throws an Exception or fails to
			// link. That includes initializeSubsystem failing after the library loaded, in which
			// case the native-backed instance is discarded.
			System.loadLibrary("tlasync");
			// The native initializeSubsystem is called directly, not through
			// initializeSubsystemNative, because INSTANCE is still unassigned at this point and
			// forwarding through it would throw a NullPointerException.
			inn = new ActualIdleNotificationNative();
			initializeSubsystem("C:\\Progra~1\\examplevendor");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			// Fall back to an implementation that reports the feature as unsupported
			inn = new DummyIdleNotificationNative();
		}
		
		// Both the try path and the catch path leave inn non-null, so the final INSTANCE is
		// assigned exactly once and every later delegating call has a target.
		INSTANCE = inn;
	}
	
	/**
	 * The static block above may assign this field before its declaration because Java allows a
	 * forward reference by simple name when it is only written, not read.
	 */
	private static final IdleNotificationNative INSTANCE;

	protected abstract void initializeSubsystemNativeImpl(java.lang.String path)
			throws TLException;

	protected abstract void destroySubsystemNativeImpl() throws TLException;

	protected abstract long createCIdleNotificationNativeImpl(
			java.lang.String id, int minutesToWait, boolean stopOnActive, boolean activeOnBatteries)
			throws TLException;

	protected abstract void deleteCIdleNotificationNativeImpl(long handle)
			throws TLException;

	protected abstract void nativeListenNativeImpl(long handle) throws TLException;

	protected abstract void deleteTaskNativeImpl(long task) throws TLException;

	protected abstract void terminateTaskNativeImpl(long task) throws TLException;

	public static void initializeSubsystemNative(String path) throws TLException
	{
		INSTANCE.initializeSubsystemNativeImpl(path);
	}

	public static void destroySubsystemNative() throws TLException
	{
		INSTANCE.destroySubsystemNativeImpl();
	}

	public static long createCIdleNotificationNative(java.lang.String id, int minutesToWait,
			boolean stopOnActive, boolean activeOnBatteries) throws TLException
	{
		return INSTANCE.createCIdleNotificationNativeImpl(id, minutesToWait, stopOnActive, activeOnBatteries);
	}

	public static void deleteCIdleNotificationNative(long handle) throws TLException
	{
		INSTANCE.deleteCIdleNotificationNativeImpl(handle);
	}

	public static void nativeListenNative(long handle) throws TLException
	{
		INSTANCE.nativeListenNativeImpl(handle);
	}

	public static void deleteTaskNative(long task) throws TLException
	{
		INSTANCE.deleteTaskNativeImpl(task);
	}

	public static void terminateTaskNative(long task) throws TLException
	{
		INSTANCE.terminateTaskNativeImpl(task);
	}

	/**
	 * Each operation throws through unsupportedError. Callers therefore get a checked TLException
	 * instead of an UnsatisfiedLinkError when the library is absent.
	 */
	private static final class DummyIdleNotificationNative extends
			IdleNotificationNative
	{
		protected final void initializeSubsystemNativeImpl(java.lang.String path)
				throws TLException
		{
			unsupportedError();
		}

		protected final void destroySubsystemNativeImpl() throws TLException
		{
			unsupportedError();
		}

		protected final long createCIdleNotificationNativeImpl(
				java.lang.String id, int minutesToWait, boolean stopOnActive, boolean activeOnBatteries)
				throws TLException
		{
			unsupportedError();
			// This return is never reached, since unsupportedError always throws, but the long
			// return type still requires it.
			return 0;
		}

		protected final void deleteCIdleNotificationNativeImpl(long handle)
				throws TLException
		{
			unsupportedError();
		}

		protected final void nativeListenNativeImpl(long handle) throws TLException
		{
			unsupportedError();
		}

		protected final void deleteTaskNativeImpl(long task) throws TLException
		{
			unsupportedError();
		}

		protected final void terminateTaskNativeImpl(long task)
				throws TLException
		{
			unsupportedError();
		}
	}
	
	/**
	 * It is declared on the base class, so the nested implementations inherit it, and it wraps a
	 * plain Exception so the message travels as the TLException's cause.
	 */
	void unsupportedError() throws TLException {
	    throw new TLException(new Exception("Unsupported feature on Unix platform"));
	}

	private static final class ActualIdleNotificationNative extends
			IdleNotificationNative
	{
		/**
		 * Each Impl method forwards its arguments unchanged to the private static native method of
		 * the same base name, which the nested class may call because it sits inside the enclosing
		 * class.
		 */
		protected final void initializeSubsystemNativeImpl(java.lang.String path)
				throws TLException
		{
			IdleNotificationNative.initializeSubsystem(path);
		}

		protected final void destroySubsystemNativeImpl() throws TLException
		{
			IdleNotificationNative.destroySubsystem();
		}

		protected final long createCIdleNotificationNativeImpl(
				java.lang.String id, int minutesToWait, boolean stopOnActive, boolean activeOnBatteries)
				throws TLException
		{
			return IdleNotificationNative.createCIdleNotification(id, minutesToWait, stopOnActive,
					activeOnBatteries);
		}

		protected final void deleteCIdleNotificationNativeImpl(long handle)
				throws TLException
		{
			IdleNotificationNative.deleteCIdleNotification(handle);
		}

		protected final void nativeListenNativeImpl(long handle) throws TLException
		{
			IdleNotificationNative.nativeListen(handle);
		}

		protected final void deleteTaskNativeImpl(long task) throws TLException
		{
			IdleNotificationNative.deleteTask(task);
		}

		protected final void terminateTaskNativeImpl(long task)
				throws TLException
		{
			IdleNotificationNative.terminateTask(task);
		}
	}

	/**
	 * These methods are bound through JNI to the library loaded in the static initializer. Calling
	 * one without that library throws UnsatisfiedLinkError, which is why only
	 * ActualIdleNotificationNative, chosen after a successful load, reaches them.
	 */
	private static native void initializeSubsystem(java.lang.String path)
			throws TLException;

	private static native void destroySubsystem() throws TLException;

	private static native long createCIdleNotification(java.lang.String id,
			int minutesToWait, boolean stopOnActive, boolean activeOnBatteries) throws TLException;

	private static native void deleteCIdleNotification(long handle)
			throws TLException;

	private static native void nativeListen(long handle) throws TLException;

	private static native void deleteTask(long task) throws TLException;

	private static native void terminateTask(long task) throws TLException;
}
