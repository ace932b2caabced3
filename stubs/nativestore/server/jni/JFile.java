/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JFile: a file is a
 * collection of an account, whose documents the store keeps in the collection's folder.
 */
package nativestore.server.jni;

import java.io.IOException;

import nativestore.Store;
import nativestore.StoreFile;
import nativestore.StoreRecord;
import nativestore.StoreStream;
import nativestore.StoreTransaction;

/**
 * The tljs natives of JFile.
 */
public final class JFile {
	private JFile() {
	}

	public static long newInstance(com.drabenix.server.jni.JFile self, String file, long transaction, long client) {
		return Store.add(inTransaction(new StoreFile(self.getAccountName(), file), transaction));
	}

	/** A file opened in a transaction reads the transaction's pending writes. */
	private static StoreFile inTransaction(StoreFile file, long transaction) {
		if (transaction != 0)
			file.setTransaction(Store.<StoreTransaction> get(transaction));
		return file;
	}

	/** A level of a file is a file of its own, named by both. */
	public static long newInstance1(com.drabenix.server.jni.JFile self, String file, String level, long transaction,
			long client) {
		return Store.add(inTransaction(new StoreFile(self.getAccountName(), file + "," + level), transaction));
	}

	/** A file's Pick handle is the file's own handle. */
	public static long getAPickFileHandle0(com.drabenix.server.jni.JFile self, int level) {
		return self.getHandle();
	}

	public static void release(com.drabenix.server.jni.JFile self, long file) {
		Store.remove(file);
	}

	/** A field of an item as text, or null; the field number comes as the third argument. */
	public static String readField(com.drabenix.server.jni.JFile self, int flag, String id, long field, int tag,
			int maxBlockSize) throws IOException {
		StoreRecord item = Store.<StoreFile> get(self.getHandle()).readItem(id);
		return item == null ? null : new String(item.get((int) field), StoreStream.UTF16);
	}

	/** Deletes an item; 1 for done. */
	public static long deleteItem(com.drabenix.server.jni.JFile self, int level, String id, boolean isInsert)
			throws IOException {
		Store.<StoreFile> get(self.getHandle()).delete(id);
		return 1;
	}

	/** Whether the file holds a document of that id. */
	public static boolean isItemPresent0(com.drabenix.server.jni.JFile self, int level, String id) {
		return Store.<StoreFile> get(self.getHandle()).isPresent(id);
	}
}
