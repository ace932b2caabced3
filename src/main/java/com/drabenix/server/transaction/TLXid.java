package com.drabenix.server.transaction;

import com.drabenix.server.datatypes.LongExtension;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * This class contains all information related to an Xid.
 * Since a unique Xid is needed for every resource enlistment it must be global (not just 
 * session wide) otherwise Resource Managers will be confused by the associate request.
 * To cover this we generate a global id from a qualifier that starts at Long.MAX_VALUE going back
 * and an offset that starts at 0 going forward. Branches are counted per global id starting at 0.
 */
public class TLXid implements Xid {

	/**
	 * Shared by all instances and changed only inside synchronized (TLXid.class), so global ids
	 * stay distinct across sessions. The qualifier counts down and the offset counts up.
	 */
	private static long GLOBAL_UNIQUE_QUALIFIER = Long.MAX_VALUE;
	private static long GLOBAL_UNIQUE_OFFSET = 0;
	public static int FORMAT_ID = 0x445C;

	private final byte[] m_globalTransactionIdBA;
	private String m_globalIdString;
	private long m_currentBranchId;

	/**
	 * Construct a new Xid (this will be used as the Global Id of a new transaction).
	 */
	public TLXid() {
		m_globalTransactionIdBA = generateGlobalTransactionId();
		m_globalIdString = toHex();
		m_currentBranchId = 0;
	}

	/**
	 * Private constructor used to construct branches
	 */
	private TLXid(TLXid parentXid) {
		// The branch holds the parent's own global id array, so the two compare equal.
		m_globalTransactionIdBA = parentXid.getGlobalTransactionId();
		m_globalIdString = parentXid.m_globalIdString;
		// Locks on the class so concurrent createBranch calls on one parent each get their own
		// number. The root keeps 0, so its first branch is 1 and the next is 2.
		synchronized (TLXid.class) {
			parentXid.m_currentBranchId++;
			m_currentBranchId = parentXid.m_currentBranchId;
		}
	}

	/**
	 * Creates a new branch Xid sharing this global id.
	 */
	public Xid createBranch() {
		return new TLXid(this);
	}

	/**
	 * Branch qualifier is a long value
	 * 
	 * @see javax.transaction.xa.Xid#getBranchQualifier()
	 */
	public byte[] getBranchQualifier() {
		return LongExtension.longToByte(m_currentBranchId);
	}

	/**
	 * @see javax.transaction.xa.Xid#getFormatId()
	 */
	public int getFormatId() {
		return FORMAT_ID;
	}

	/**
	 * Generates a new global transaction Id
	 * The result holds 2 longs:
	 * 1 to hold our unique Qualifier - 1 long
	 * 1 to hold our unique offset  - 1 long
	 * @return byte[] of length 16
	 */
	private byte[] generateGlobalTransactionId() {
		synchronized (TLXid.class) {
			byte[] bArr = new byte[LongExtension.LENGTH_IN_BYTES * 2];
			// Resets come before the step. A qualifier of 0 wraps to Long.MAX_VALUE and is then
			// decremented to Long.MAX_VALUE - 1. An offset of Long.MAX_VALUE wraps to 0 and then
			// becomes 1.
			overFlowDetection();
			// The first id holds qualifier Long.MAX_VALUE - 1 and offset 1. The second holds
			// Long.MAX_VALUE - 2 and 2.
			LongExtension.longToByte(--GLOBAL_UNIQUE_QUALIFIER, bArr, 0);
			LongExtension.longToByte(++GLOBAL_UNIQUE_OFFSET, bArr, LongExtension.LENGTH_IN_BYTES);
			return bArr;
		}
	}

	/**
	 * @see javax.transaction.xa.Xid#getGlobalTransactionId()
	 */
	public byte[] getGlobalTransactionId() {
		return m_globalTransactionIdBA;
	}

	/**
	 * Resets the generator if an overflow condition is met.
	 */
	private void overFlowDetection() {
		if (GLOBAL_UNIQUE_QUALIFIER == 0) {
			GLOBAL_UNIQUE_QUALIFIER = Long.MAX_VALUE;
		}
		if (GLOBAL_UNIQUE_OFFSET == Long.MAX_VALUE) {
			GLOBAL_UNIQUE_OFFSET = 0;
		}
	}

	/**
	 * This will be used in logging
	 */
	public String toString() {
		return m_globalIdString + ':' + String.valueOf(m_currentBranchId);
	}

	/**
	 * Equality is de fined by the global id
	 */
	public boolean equals(Object compare) {
		// Only the global id is compared, so a branch equals its parent and its siblings.
		if (!(compare instanceof Xid)) {
			return false;
		}
		Xid compareXid = (Xid) compare;
		return Arrays.equals(m_globalTransactionIdBA, compareXid.getGlobalTransactionId());
	}

	/**
	 * Hash code is defined by the global id. Note that they may be collisions since a 16 byte key is being transformed
	 * into a int result.
	 */
	public int hashCode() {
		if (m_globalTransactionIdBA == null) {
			return 0;
		}
		// Same formula as Arrays.hashCode(byte[]), so hashCode agrees with the Arrays.equals test.
		int hashCode = 1;
		int size = m_globalTransactionIdBA.length;
		for (int i = 0; i < size; i++)
			hashCode = 31 * hashCode + m_globalTransactionIdBA[i];
		return hashCode;
	}

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * @return a HEX string representing the global transaction id.
	 */
	private String toHex() {
		StringBuffer val = new StringBuffer();
		for (int i = 0; i < m_globalTransactionIdBA.length; i++) {
			// The mask removes sign extension. Byte 0xAB is -85, >> 4 gives -6, and & 0xF gives
			// 0xA. Sixteen bytes give 32 digits.
			val.append(HEX_DIGITS.charAt((m_globalTransactionIdBA[i] >> 4) & 0xF));
			val.append(HEX_DIGITS.charAt(m_globalTransactionIdBA[i] & 0xF));
		}
		return val.toString();
	}
}
