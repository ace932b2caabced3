/*
 * Builds the errors of queries run in the native store, under "xq-native-" codes. They carry no
 * W3C name, so getUnformatedMessage returns their text alone.
 */
package com.drabenix.xquery.error;

/**
 * Errors of queries pushed to the native store; codes are "xq-native-NNNNN".
 */
public class NativeQueryException extends XQueryException {

	private static final long serialVersionUID = 1L;

	/** A native error carrying only the native layer's message. */
	public NativeQueryException(String message, Throwable cause) {
		// Wraps a failure from the native layer under the fixed code "xq-native-00000", keeping
		// its message and cause.
		super("xq-native-00000", null, message, cause);
	}

	/**
	 * Only subclasses and the factories below choose numbers. Their numbers 1 to 5 pad to
	 * "xq-native-00001" through "xq-native-00005".
	 */
	protected NativeQueryException(int number, String text) {
		super("xq-native-" + pad(number), null, text);
	}

	public static NativeQueryException documentLocked(String uri) {
		return new NativeQueryException(1, "document " + uri + " is locked");
	}

	public static NativeQueryException nativeIndexUnavailable(String index) {
		return new NativeQueryException(2, "native index " + index + " is not available");
	}

	public static NativeQueryException collectionMissing() {
		return new NativeQueryException(3, "the collection does not exist");
	}

	public static NativeQueryException missingJoinFieldIndex() {
		return new NativeQueryException(4, "a join field has no index");
	}

	public static NativeQueryException invalidState() {
		return new NativeQueryException(5, "the native query is not open");
	}
}
