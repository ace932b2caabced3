/*
 * Stand-in for the native side (library tljs) of com.drabenix.xquery.tlx.Statistics: counts the
 * documents of a file.
 */
package nativestore.xquery.tlx;

import nativestore.Store;
import nativestore.StoreFile;

/**
 * The tljs natives of Statistics.
 */
public final class Statistics {
	private Statistics() {
	}

	public static long getDocumentCount(long file, boolean excludeDeleted) {
		return Store.<StoreFile> get(file).getDocumentNames().size();
	}
}
