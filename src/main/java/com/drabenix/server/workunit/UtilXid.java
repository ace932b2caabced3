package com.drabenix.server.workunit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid made from the global transaction id a client or administrator names: as raw bytes or as
 * a string (its UTF-8 bytes). It has no branch qualifier; like the server's own Xids it equals any
 * Xid with the same global transaction id, so it finds the transaction it names.
 */
public class UtilXid implements Xid {

	/** The format id of these Xids. */
	public static final int FORMAT_ID = 0x5554;

	private static final byte[] NO_BRANCH = new byte[0];

	private final byte[] m_globalId;

	public UtilXid(byte[] globalId) {
		m_globalId = globalId.clone();
	}

	public UtilXid(String globalId) {
		m_globalId = globalId.getBytes(StandardCharsets.UTF_8);
	}

	public int getFormatId() {
		return FORMAT_ID;
	}

	public byte[] getGlobalTransactionId() {
		return m_globalId;
	}

	public byte[] getBranchQualifier() {
		return NO_BRANCH;
	}

	public boolean equals(Object other) {
		return other instanceof Xid && Arrays.equals(m_globalId, ((Xid) other).getGlobalTransactionId());
	}

	public int hashCode() {
		return Arrays.hashCode(m_globalId);
	}

	public String toString() {
		StringBuilder text = new StringBuilder(m_globalId.length * 2);
		for (byte b : m_globalId) {
			text.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return text.toString();
	}
}
