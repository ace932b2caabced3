package com.drabenix.util.io;

/**
 * File name helpers.
 */
public final class FileUtility {

	private FileUtility() {
	}

	/** The last component of a path or URI: the text after the last '/' or '\\' (all of it if there is none). */
	public static String basename(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
