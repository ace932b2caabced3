package com.drabenix.xquery.update;

/**
 * The update primitives of the XQuery update facility, by code.
 */
public final class XQueryUpdate {
	public static final int INSERT_BEFORE = 1;
	public static final int INSERT_AFTER = 2;
	public static final int INSERT_INTO_AS_FIRST = 3;
	public static final int INSERT_INTO_AS_LAST = 4;
	public static final int DELETE = 5;
	public static final int REPLACE_NODE = 6;
	public static final int REPLACE_VALUE = 7;
	public static final int RENAME = 8;

	private static final String[] NAMES = { null, "insert-before", "insert-after", "insert-into-as-first",
		"insert-into-as-last", "delete", "replace-node", "replace-value", "rename" };

	private XQueryUpdate() {}

	public static boolean isLegalUpdateType(int type) {
		return type >= INSERT_BEFORE && type <= RENAME;
	}

	/** The primitive's name, or null for an illegal code. */
	public static String getName(int type) {
		return isLegalUpdateType(type) ? NAMES[type] : null;
	}
}
