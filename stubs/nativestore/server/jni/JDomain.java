/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JDomain: starts the store
 * on the server's home and hands out client ids and handles of its catalogue of accounts; the size
 * of its in-memory cache is that of the heap the store lives in, unless set. The store's server
 * name is its host's name with the name of the home it runs in, so that two servers on one host
 * are told apart.
 */
package nativestore.server.jni;

import com.drabenix.util.Home;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import nativestore.Store;
import nativestore.StoreBackup;
import nativestore.StoreFile;

/**
 * The tljs natives of JDomain.
 */
public final class JDomain {
	/** The size of the in-memory cache in kilobytes. */
	private static volatile long s_cacheSize = Runtime.getRuntime().maxMemory() >> 10;
	/** The server's home, given at the start (the file-system engine never starts the store). */
	private static volatile String s_home = Home.getWorkingDirectory();

	private JDomain() {
	}

	public static void setCacheSize(long bytes) {
		s_cacheSize = bytes >> 10;
	}

	public static long getCacheSize() {
		return s_cacheSize;
	}

	/** The first argument is the server's home. */
	public static int startUp(int option, String[] arguments, boolean initializing) {
		s_home = option > 0 ? arguments[0] : System.getProperty("tigerlogic.home");
		Store.start(s_home);
		return 0;
	}

	/** A client id keeps its two numbers: the Java side passes the user id first. */
	public static long createClientId(int entryIdType, long entryIdHandle, boolean isLockJacs) {
		return Store.add(new long[] { entryIdType, entryIdHandle });
	}

	public static void deleteClientId(long clientId) {
		Store.remove(clientId);
	}

	/** The MDS, the store's catalogue of accounts, is a file whose items are the accounts. */
	public static long dupMdsHandle() {
		return Store.add(new StoreFile("mds", "mds,accounts"));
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

	/** The host's name and the home's folder name, e.g. "db1_server" for /opt/server on db1. */
	public static String getMdsServerName() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		return host + "_" + new File(s_home).getAbsoluteFile().getName();
	}
}
