/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JAccount: an account is a
 * database of the store, known by its name.
 */
package nativestore.server.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nativestore.Store;
import nativestore.StoreFile;

/**
 * The tljs natives of JAccount.
 */
public final class JAccount {
	private static final Map<String, Long> METADATA = new ConcurrentHashMap<String, Long>();

	private JAccount() {
	}

	public static long newInstance(com.drabenix.server.jni.JAccount self, String account, long transaction, long client) {
		return Store.add(account);
	}

	/** An account's metadata file, whose items are its files, is a file of its own (one handle each). */
	public static long getMdHandle(com.drabenix.server.jni.JAccount self) {
		return METADATA.computeIfAbsent(self.getAccountName(), account -> Store.add(new StoreFile(account, account + ",files")));
	}

	public static void release(com.drabenix.server.jni.JAccount self, long account) {
		Store.remove(account);
	}
}
