/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JDomain: starts the store
 * on the server's home and hands out client ids.
 */
package nativestore.server.jni;

import nativestore.Store;
import nativestore.StoreBackup;
import nativestore.StoreFile;

/**
 * The tljs natives of JDomain.
 */
public final class JDomain {
	private JDomain() {
	}

	/** The first argument is the server's home. */
	public static int startUp(int option, String[] arguments, boolean initializing) {
		Store.start(option > 0 ? arguments[0] : System.getProperty("tigerlogic.home"));
		return 0;
	}

	public static long createClientId(int entryIdType, long entryIdHandle, boolean isLockJacs) {
		return Store.add(Long.valueOf(entryIdHandle));
	}

	public static void deleteClientId(long clientId) {
		Store.remove(clientId);
	}

	/** The store's master dictionary: a file whose items are its accounts (databases). */
	public static long dupMdsHandle() {
		return Store.add(new StoreFile("", "MDS"));
	}

	public static void freeMdsHandle(long handle) {
		Store.remove(handle);
	}

	/** The store's settings: Backup/Path is where the tape set status files are kept. */
	public static String getProperty(String key, String subKey) {
		return key.equals("Backup") && subKey.equals("Path") ? StoreBackup.statusFolder().getPath() : null;
	}

	/** The store keeps no freeze point: the writes of a backup's time are all in its image. */
	public static long setTag(long clientId) {
		return 0;
	}

	/** A new id, unique in the store. */
	public static String getUniqueID() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	public static String getMdsServerName() {
		return "localhost";
	}
}
