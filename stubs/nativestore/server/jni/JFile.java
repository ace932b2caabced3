/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JFile: a file is a
 * collection of an account, whose documents the store keeps in the collection's folder.
 */
package nativestore.server.jni;

import com.drabenix.error.TLException;

import java.io.IOException;

import nativestore.Store;
import nativestore.StoreFile;

/**
 * The tljs natives of JFile.
 */
public final class JFile {
	private JFile() {
	}

	public static long newInstance(com.drabenix.server.jni.JFile self, String file, long transaction, long client) {
		return Store.add(new StoreFile(self.getAccountName(), file));
	}

	/** A level of a file is a file of its own, named by both. */
	public static long newInstance1(com.drabenix.server.jni.JFile self, String file, String level, long transaction,
			long client) {
		return Store.add(new StoreFile(self.getAccountName(), file + "," + level));
	}

	/** A file's Pick handle is the file's own handle. */
	public static long getAPickFileHandle0(com.drabenix.server.jni.JFile self, int level) {
		return self.getHandle();
	}

	/** Copies the documents of the file into the file of the handle; returns their number. */
	public static long copyFile(com.drabenix.server.jni.JFile self, int level, long target, boolean overwrite)
			throws TLException {
		try {
			return Store.<StoreFile> get(self.getHandle()).copyTo(Store.<StoreFile> get(target), overwrite);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public static void release(com.drabenix.server.jni.JFile self, long file) {
		Store.remove(file);
	}

	/** Whether the file holds a document of that id. */
	public static boolean isItemPresent0(com.drabenix.server.jni.JFile self, int level, String id) {
		return Store.<StoreFile> get(self.getHandle()).isPresent(id);
	}
}
