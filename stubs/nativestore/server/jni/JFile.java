/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JFile: a file is a
 * collection of an account, whose documents the store keeps in the collection's folder, opened in
 * a transaction or none.
 */
package nativestore.server.jni;

import com.drabenix.error.TLException;

import java.io.IOException;

import nativestore.Store;
import nativestore.StoreFile;
import nativestore.StoreRecord;
import nativestore.StoreTransaction;

/**
 * The tljs natives of JFile.
 */
public final class JFile {
	private JFile() {
	}

	/** The file sees the pending writes of the transaction it is opened in (none for 0). */
	public static long newInstance(com.drabenix.server.jni.JFile self, String file, long transaction, long client) {
		return open(new StoreFile(self.getAccountName(), file), transaction);
	}

	/** A level of a file is a file of its own, named by both. */
	public static long newInstance1(com.drabenix.server.jni.JFile self, String file, String level, long transaction,
			long client) {
		return open(new StoreFile(self.getAccountName(), file + "," + level), transaction);
	}

	private static long open(StoreFile file, long transaction) {
		file.setTransaction(transaction == 0 ? null : Store.<StoreTransaction> get(transaction));
		return Store.add(file);
	}

	/** The file (from the pool) is opened in another transaction. */
	public static int reenlist(com.drabenix.server.jni.JFile self, long transaction, long client) {
		Store.<StoreFile> get(self.getHandle()).setTransaction(transaction == 0 ? null
				: Store.<StoreTransaction> get(transaction));
		return 0;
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

	/** A field of an item as text, or null; the field number comes as the third argument. */
	public static String readField(com.drabenix.server.jni.JFile self, int flag, String id, long field, int tag,
			int maxBlockSize) throws IOException {
		StoreRecord item = Store.<StoreFile> get(self.getHandle()).readItem(id);
		return item == null ? null : item.getText((int) field);
	}

	/** Deletes an item; 1 for done. */
	public static long deleteItem(com.drabenix.server.jni.JFile self, int level, String id, boolean isInsert)
			throws IOException {
		Store.<StoreFile> get(self.getHandle()).delete(id);
		return 1;
	}

	/** The number of the file's documents. */
	public static long countItems(com.drabenix.server.jni.JFile self, int level, boolean isNonZero) {
		return Store.<StoreFile> get(self.getHandle()).getDocumentNames().size();
	}

	/** Whether the file holds a document of that id. */
	public static boolean isItemPresent0(com.drabenix.server.jni.JFile self, int level, String id) {
		return Store.<StoreFile> get(self.getHandle()).isPresent(id);
	}
}
