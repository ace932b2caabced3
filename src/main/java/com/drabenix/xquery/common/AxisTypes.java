package com.drabenix.xquery.common;

/**
 * Axis codes of path steps (2 attribute, 3 child, 4 descendant, 5 descendant-or-self as the
 * schema navigation uses them).
 */
public final class AxisTypes {
	public static final int SELF = 1;
	public static final int ATTRIBUTE = 2;
	public static final int CHILD = 3;
	public static final int DESCENDANT = 4;
	public static final int DESCENDANT_OR_SELF = 5;
	public static final int FOLLOWING_SIBLING = 6;
	public static final int FOLLOWING = 7;
	public static final int PARENT = 8;
	public static final int ANCESTOR = 9;
	public static final int ANCESTOR_OR_SELF = 10;
	public static final int PRECEDING_SIBLING = 11;
	public static final int PRECEDING = 12;
	public static final int NAMESPACE = 13;

	private AxisTypes() {}

	/** Axes that go towards the start of the document. */
	public static boolean isReverseAxis(int axis) {
		return axis >= PARENT && axis <= PRECEDING;
	}

	public static boolean isDescendantAxis(int axis) {
		return axis == DESCENDANT || axis == DESCENDANT_OR_SELF;
	}

	public static boolean isSelfAxis(int axis) {
		return axis == SELF;
	}
}
