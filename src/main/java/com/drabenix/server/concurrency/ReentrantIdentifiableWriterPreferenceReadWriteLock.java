package com.drabenix.server.concurrency;

import java.util.HashMap;
import java.util.Map;

/**
 * A writer-preference read/write lock its owners may enter again: an owner (e.g. a transaction's
 * Xid, compared with equals) that holds the lock takes it again at once and must release it as
 * often as it took it. An owner holding the write lock may also read, and the only reader may
 * upgrade to writing. Waiting writers do not hold back an owner that already reads. As in the base
 * lock, a release is never refused: one by an owner that does not hold the lock releases nothing
 * (a transaction's exclusive lock is released when it completes, and its taker may release it again
 * after the commit, when the owner is the session).
 */
public class ReentrantIdentifiableWriterPreferenceReadWriteLock extends IdentifiableWriterPreferenceReadWriteLock {

	/** How often the writer holds the write lock. */
	protected long writeHolds_ = 0;

	/** How often each reading owner holds the read lock. */
	protected final Map<Object, Long> readers_ = new HashMap<Object, Long>();

	protected boolean allowReader(Object activeLock) {
		return (activeWriter_ == null && waitingWriters_ == 0) || isWriter(activeLock);
	}

	private boolean isWriter(Object activeLock) {
		return activeWriter_ != null && activeWriter_.equals(activeLock);
	}

	protected synchronized boolean startRead(Object activeLock) {
		Long holds = readers_.get(activeLock);
		if (holds == null && !allowReader(activeLock)) {
			return false;
		}
		readers_.put(activeLock, holds == null ? 1L : holds + 1);
		++activeReaders_;
		return true;
	}

	protected synchronized boolean startWrite(Object activeLock) {
		if (isWriter(activeLock)) {
			++writeHolds_;
			return true;
		}
		if (writeHolds_ == 0
				&& (activeReaders_ == 0 || (readers_.size() == 1 && readers_.containsKey(activeLock)))) {
			activeWriter_ = activeLock;
			writeHolds_ = 1;
			return true;
		}
		return false;
	}

	/** Releases one read hold of the owner; nothing when it does not read. */
	protected synchronized Signaller endRead(Object activeLock) {
		Long holds = readers_.get(activeLock);
		if (holds == null) {
			return null;
		}
		--activeReaders_;
		if (holds > 1) {
			readers_.put(activeLock, holds - 1);
			return null;
		}
		readers_.remove(activeLock);
		if (writeHolds_ > 0) {
			return null;
		}
		return (activeReaders_ == 0 || readers_.size() == 1) && waitingWriters_ > 0 ? writerLock_ : null;
	}

	/** Releases one write hold of the owner; nothing when it does not write. */
	protected synchronized Signaller endWrite(Object activeLock) {
		if (!isWriter(activeLock)) {
			return null;
		}
		if (--writeHolds_ > 0) {
			return null;
		}
		activeWriter_ = null;
		if (waitingReaders_ > 0 && allowReader(activeLock)) {
			return readerLock_;
		}
		return waitingWriters_ > 0 ? writerLock_ : null;
	}

	/** Whether nobody holds or waits for the lock, so it may be dropped. */
	public synchronized boolean isRemovable() {
		return activeReaders_ == 0 && activeWriter_ == null && waitingReaders_ == 0 && waitingWriters_ == 0;
	}
}
