/*
 * Holds the starting byte size of a recovery log entry: three native longs, a 68-byte XID field
 * and four more bytes.
 */
package com.drabenix.server.transaction.log;

import com.drabenix.util.jni.NativeLong;

public class TransactionRecoveryLogEntry {
	private static final int XID_LENGTH = 68;

	public static final int INTIAL_SIZE = NativeLong.LENGTH_IN_BYTES +
			TransactionRecoveryLogEntry.XID_LENGTH +
			4 +
			NativeLong.LENGTH_IN_BYTES +
			NativeLong.LENGTH_IN_BYTES
	;
}
