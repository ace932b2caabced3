/*
 * Tests the reentrant writer-preference read-write lock, whose attempt and release calls name the
 * owner they act for. The first test takes the write lock twice as one owner and then releases as
 * an owner that holds nothing, expecting those releases to leave every other owner's hold in
 * place. The second test starts a writer thread for an owner that already reads. It waits until
 * that writer is counted as waiting, then releases the other reader, and expects the upgrade to go
 * through.
 */
package com.drabenix.server.concurrency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A document lock taken in a transaction is released when the transaction completes, and its taker
 * (PKIFunctions, PKIPermissions) releases it again after the commit, when the owner is the session:
 * that release must pass without freeing what another owner holds.
 */
public class ReentrantIdentifiableWriterPreferenceReadWriteLockTest {

	@Test
	public void aReleaseByAnOwnerThatHoldsNothingReleasesNothing() throws InterruptedException {
		final ReentrantIdentifiableWriterPreferenceReadWriteLock lock = new ReentrantIdentifiableWriterPreferenceReadWriteLock();
		final Object transaction = "xid", session = "session", other = "other";
		assertTrue(lock.writeLock().attempt(0, transaction));
		// The second zero-wait attempt by the same owner succeeds, so the hold is counted twice
		// and takes two releases to clear.
		assertTrue(lock.writeLock().attempt(0, transaction));
		lock.writeLock().release(transaction);
		assertFalse(lock.writeLock().attempt(0, other));
		lock.writeLock().release(transaction);
		// The session holds neither lock here, so these releases must change nothing; the lock is
		// removable only because the transaction's two releases cleared it.
		lock.writeLock().release(session);
		lock.readLock().release(session);
		assertTrue(lock.isRemovable());

		assertTrue(lock.writeLock().attempt(0, other));
		lock.writeLock().release(session);
		// The session's release at the line above must not free the write lock held by the other
		// owner, so a read attempt still fails.
		assertFalse(lock.readLock().attempt(0, transaction));
		lock.writeLock().release(other);
		assertTrue(lock.readLock().attempt(0, transaction));
		lock.readLock().release(session);
		assertFalse(lock.writeLock().attempt(0, other));
	}

	@Test
	public void theLastReaderLeftUpgradesWhenTheOtherReaderLeaves() throws InterruptedException {
		final ReentrantIdentifiableWriterPreferenceReadWriteLock lock = new ReentrantIdentifiableWriterPreferenceReadWriteLock();
		final Object upgrader = "upgrader", other = "other";
		assertTrue(lock.readLock().attempt(0, upgrader));
		assertTrue(lock.readLock().attempt(0, other));
		final boolean[] upgraded = new boolean[1];
		Thread thread = new Thread(() -> {
			try {
				upgraded[0] = lock.writeLock().attempt(5000, upgrader);
			} catch (InterruptedException e) {
			}
		});
		thread.start();
		// Polls the waiting-writer count under the lock object's monitor until the upgrader is
		// blocked, so the release below is known to come after its attempt.
		while (true) {
			synchronized (lock) {
				if (lock.waitingWriters_ > 0)
					break;
			}
			Thread.sleep(10);
		}
		lock.readLock().release(other);
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertTrue(upgraded[0]);
	}
}
