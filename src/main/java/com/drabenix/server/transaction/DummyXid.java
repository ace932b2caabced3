package com.drabenix.server.transaction;

import javax.transaction.xa.Xid;

/**
 * The Xid of no transaction: the key under which a cache keeps the committed ("trunk") version of
 * an object, beside the versions of the transactions that changed it. There is one instance, equal
 * only to itself.
 */
public final class DummyXid implements Xid {

	public static final DummyXid M_INSTANCE = new DummyXid();

	private static final byte[] NO_ID = new byte[0];

	private DummyXid() {
	}

	/** -1, the format id of the null Xid. */
	public int getFormatId() {
		return -1;
	}

	public byte[] getGlobalTransactionId() {
		return NO_ID;
	}

	public byte[] getBranchQualifier() {
		return NO_ID;
	}

	public String toString() {
		return "trunk";
	}
}
