/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a transaction, which
 * holds the items its enlisted queries write until it commits (they are kept in their files, in the
 * order written) or rolls back (they are dropped). The files opened in the transaction read them
 * before they are kept.
 */
package nativestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	/** The last pending write of the file's item, or null. */
	public synchronized StoreRecord pending(StoreFile file, String id) {
		StoreRecord found = null;
		for (StoreRecord record : m_pending)
			if (record.getId().equals(id) && record.getFile().getName().equals(file.getName())
					&& record.getFile().getAccount().equals(file.getAccount()))
				found = record;
		return found;
	}

	/** The ids of the file's items with pending writes. */
	public synchronized Set<String> pendingIds(StoreFile file) {
		Set<String> ids = new HashSet<String>();
		for (StoreRecord record : m_pending)
			if (record.getFile().getName().equals(file.getName()) && record.getFile().getAccount().equals(file.getAccount()))
				ids.add(record.getId());
		return ids;
	}

	public synchronized boolean isReadOnly() {
		return m_pending.isEmpty();
	}

	/** Keeps the pending writes. */
	public synchronized void commit() throws IOException {
		try {
			for (StoreRecord record : m_pending)
				record.getFile().keep(record);
			StoreBackup.kept(m_pending);
		} finally {
			m_pending.clear();
		}
	}

	/** Drops the pending writes. */
	public synchronized void rollback() {
		m_pending.clear();
	}
}
