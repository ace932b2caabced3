/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JAccount: an account is a
 * database of the store, known by its name.
 */
package nativestore.server.jni;

import nativestore.Store;
import nativestore.StoreFile;

/**
 * The tljs natives of JAccount.
 */
public final class JAccount {
	private JAccount() {
	}

	public static long newInstance(com.drabenix.server.jni.JAccount self, String account, long transaction, long client) {
		return Store.add(account);
	}

	/** An account's master dictionary: a file whose items are its files (collections). */
	public static long getMdHandle(com.drabenix.server.jni.JAccount self) {
		return Store.add(new StoreFile(Store.<String> get(self.getHandle()), "MD"));
	}

	public static void release(com.drabenix.server.jni.JAccount self, long account) {
		Store.remove(account);
	}
}
