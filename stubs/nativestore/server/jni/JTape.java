/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JTape: a backup device is
 * an image file of the store (see nativestore.StoreBackup), whose label it reads.
 */
package nativestore.server.jni;

import nativestore.StoreBackup;

/**
 * The tljs natives of JTape.
 */
public final class JTape {
	private JTape() {
	}

	public static String readLabel(String device) {
		return StoreBackup.readLabel(device);
	}
}
