/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JCancel: cancels a backup
 * run of the store by the tape handle its tape set status gives (see nativestore.StoreBackup).
 */
package nativestore.server.jni;

import nativestore.StoreBackup;

/**
 * The tljs natives of JCancel.
 */
public final class JCancel {
	private JCancel() {
	}

	public static int cancelTape(int tapeHandle) {
		return StoreBackup.cancel(tapeHandle);
	}
}
