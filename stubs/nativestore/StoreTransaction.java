/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a transaction, which
 * holds the items its enlisted queries write until it commits (they are kept in their files, in the
 * order written) or rolls back (they are dropped).
 */
package nativestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A transaction's pending writes.
 */
public final class StoreTransaction {
	private final List<StoreRecord> m_pending = new ArrayList<StoreRecord>();

	public synchronized void add(StoreRecord record) {
		m_pending.add(record);
	}

	public synchronized void remove(Collection<StoreRecord> records) {
		m_pending.removeAll(records);
	}

	public synchronized boolean isReadOnly() {
		return m_pending.isEmpty();
	}

	/** Keeps the pending writes. */
	public synchronized void commit() throws IOException {
		try {
			for (StoreRecord record : m_pending)
				record.getFile().keep(record);
		} finally {
			m_pending.clear();
		}
	}

	/** Drops the pending writes. */
	public synchronized void rollback() {
		m_pending.clear();
	}
}
