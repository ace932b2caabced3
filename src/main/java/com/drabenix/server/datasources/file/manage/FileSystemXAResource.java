package com.drabenix.server.datasources.file.manage;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of the file-system data sources. Their changes are kept in the caches and made
 * durable by the {@link FileSystemTransaction}, so the XA calls have nothing to do: every branch
 * prepares as {@link #XA_OK}, none is left to recover, and the resource is the same manager only
 * as itself.
 */
public final class FileSystemXAResource implements XAResource {

	public static final XAResource INSTANCE = new FileSystemXAResource();

	private FileSystemXAResource() {
	}

	public void start(Xid xid, int flags) {
	}

	public void end(Xid xid, int flags) {
	}

	public int prepare(Xid xid) {
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) {
	}

	public void rollback(Xid xid) {
	}

	public void forget(Xid xid) {
	}

	public Xid[] recover(int flag) {
		return new Xid[0];
	}

	public boolean isSameRM(XAResource other) {
		return other == this;
	}

	/** No timeout: 0. */
	public int getTransactionTimeout() {
		return 0;
	}

	/** A timeout is not kept: false. */
	public boolean setTransactionTimeout(int seconds) {
		return false;
	}
}
