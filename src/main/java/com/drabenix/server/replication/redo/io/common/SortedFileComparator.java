package com.drabenix.server.replication.redo.io.common;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by their absolute path, using plain String.compareTo, so the order is
 * case-sensitive and character by character. Relative paths are resolved before they are compared.
 */
public class SortedFileComparator implements Comparator {

	/**
	 * Compare the absolute paths of the files and return its result
	 *
	 * @param o1 File object1. Cannot be null.
	 * @param o2 File object2. Cannot be null.
	 * @return A positive value if the absolute path of the file with object1 passed in
	 * is alphabetically greater (a negative value if smaller) than
	 * that of the file with the object2; or zero if they're the same
	 */
	public int compare(Object o1, Object o2) {
		// The asserts run only with -ea. Without it, a non-File argument fails at the cast below
		// with ClassCastException.
		assert o1 != null && o1 instanceof File : "o1 should be an instanceof java.io.file and cannot be null";
		assert o2 != null && o2 instanceof File : "o2 should be an instanceof java.io.file and cannot be null";
		
		File f1 = (File)o1;
		File f2 = (File)o2;
		return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
	}

}
