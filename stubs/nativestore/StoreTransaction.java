/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a transaction, which
 * holds the items its enlisted queries write until it commits (they are kept in their files, in the
 * order written) or rolls back (they are dropped); the files opened in it see them meanwhile.
 */
package nativestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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

	public synchronized boolean isReadOnly() {
		return m_pending.isEmpty();
	}

	/** The last pending item of a file (by account and name) with the id, or null. */
	public synchronized StoreRecord find(String account, String file, String id) {
		for (int i = m_pending.size() - 1; i >= 0; i--) {
			StoreRecord record = m_pending.get(i);
			if (record.getId().equals(id) && record.getFile().getName().equals(file)
					&& record.getFile().getAccount().equals(account))
				return record;
		}
		return null;
	}

	/** Adds the ids of a file's pending items to the names, and drops those of its pending deletes. */
	public synchronized void pendingNames(String account, String file, Set<String> names) {
		for (StoreRecord record : m_pending) {
			if (record.getFile().getName().equals(file) && record.getFile().getAccount().equals(account)) {
				if (record.isDeleted())
					names.remove(record.getId());
				else
					names.add(record.getId());
			}
		}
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
