/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync, a C engine that is not
 * part of this code): the store's state, kept plainly in Java. Native objects are numbered handles;
 * files are the collection folders of the server's home, read and written as plain documents.
 */
package nativestore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native store's state: its home and the objects its handles stand for.
 */
public final class Store {
	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static File s_home;

	private Store() {
	}

	/** Starts the store on the server's home. */
	public static void start(String home) {
		s_home = new File(home);
	}

	/** The folder that holds the documents of the given file (collection) of an account. */
	public static File folder(String account, String file) {
		return new File(s_home, "database/collections/" + file);
	}

	/** A new handle for the object. */
	public static long add(Object object) {
		long handle = NEXT_HANDLE.getAndIncrement();
		HANDLES.put(handle, object);
		return handle;
	}

	/** The object of a handle, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T get(long handle) {
		return (T) HANDLES.get(handle);
	}

	/** Drops a handle. */
	public static void remove(long handle) {
		HANDLES.remove(handle);
	}
}
