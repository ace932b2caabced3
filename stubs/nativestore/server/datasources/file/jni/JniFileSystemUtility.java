/*
 * Stand-in for the native side (library tlasync) of
 * com.drabenix.server.datasources.file.jni.JniFileSystemUtility: counts the files of a directory.
 */
package nativestore.server.datasources.file.jni;

import java.io.File;

/**
 * The tlasync natives of JniFileSystemUtility.
 */
public final class JniFileSystemUtility {
	private JniFileSystemUtility() {
	}

	/**
	 * The number of files (not directories) in the directory, and with recursive in all the
	 * directories below it too.
	 */
	public static int count(String directory, boolean recursive) {
		int count = 0;
		File[] files = new File(directory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					count++;
				else if (recursive && file.isDirectory())
					count += count(file.getPath(), true);
			}
		}
		return count;
	}
}
