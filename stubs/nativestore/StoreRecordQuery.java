/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a query object of the
 * record layer (com.drabenix.server.jni.JXQuery). It finds the items of its file that its item-id
 * condition names (an insert without one makes a new id), runs its operation on them (select,
 * insert, update, delete; a dictionary's pointer insert and delete make and drop an account's or a
 * file's entry) and holds the items it writes: a query of no transaction keeps them in its file when it ends or turns to another
 * file; one enlisted in a transaction hands them to the transaction as it writes them. Abandoning
 * the query drops the items of its last run.
 */
package nativestore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A record query: file, conditions, selections, operation, and the items written.
 */
public final class StoreRecordQuery {
	/** Field coordinates of the item id and of the dynamic field (whose number each call names). */
	private static final int ITEM_ID = -99, DYNAMIC = -15;
	private static final int SELECT = 1, INSERT = 2, DELETE = 4, INSERT_POINTER = 5, DELETE_POINTER = 6, OVERWRITE = 12;

	private StoreFile m_file;
	private String m_itemId;
	private final List<Integer> m_selections = new ArrayList<Integer>();
	private int m_operation;
	private List<String> m_items = Collections.emptyList();
	private int m_position;
	private StoreRecord m_current;
	private final List<StoreRecord> m_written = new ArrayList<StoreRecord>();
	private StoreTransaction m_transaction;

	public StoreRecordQuery(Object target) {
		m_file = target instanceof StoreFile ? (StoreFile) target : null;
	}

	/** Enlists the query in a transaction. */
	public void setTransaction(StoreTransaction transaction) {
		m_transaction = transaction;
	}

	/**
	 * Turns the query to a file (none when the target is not a file), as a new query: the items it
	 * wrote are kept.
	 */
	public void setFile(Object target) throws IOException {
		end();
		m_file = target instanceof StoreFile ? (StoreFile) target : null;
		m_itemId = null;
		m_selections.clear();
		m_items = Collections.emptyList();
		m_current = null;
	}

	/** Adds a condition; the item-id equality is the one served. */
	public void addCondition(int operator, int[] field, String value) {
		if (operator != 0 || field == null || field[0] != ITEM_ID)
			throw new UnsupportedOperationException("record condition " + operator + " on " + Arrays.toString(field));
		m_itemId = value;
	}

	/** Adds a selection of a field; returns its id (0 is the item id). */
	public int addSelection(int[] field) {
		m_selections.add(field == null ? ITEM_ID : field[0]);
		return m_selections.size();
	}

	/** The field number a selection reads or writes; for the dynamic field the given one. */
	private int field(int selection, int field) {
		int selected = selection == 0 ? ITEM_ID : m_selections.get(selection - 1);
		return selected == DYNAMIC ? field : selected;
	}

	public void prepare(int operation) {
		m_operation = operation;
	}

	/** Finds the items the query runs on: the one its condition names, else all of its file. */
	public void execute() {
		m_written.clear();
		m_position = -1;
		m_current = null;
		if (m_file == null)
			m_items = Collections.emptyList();
		else if (m_itemId == null && m_operation == INSERT)
			m_items = Collections.singletonList(newId());
		else if (m_itemId == null)
			m_items = new ArrayList<String>(m_file.getDocumentNames());
		else if (m_operation == INSERT_POINTER)
			m_items = m_file.isPresent(m_itemId) ? Collections.<String> emptyList() : Collections.singletonList(m_itemId);
		else
			m_items = m_operation == INSERT || m_file.isPresent(m_itemId) ? Collections.singletonList(m_itemId)
					: Collections.<String> emptyList();
	}

	/** An id for an item inserted without one: the least number no item of the file has. */
	private String newId() {
		int id = 1;
		while (m_file.isPresent(String.valueOf(id)))
			id++;
		return String.valueOf(id);
	}

	/**
	 * Moves to the next item: as it was written (an insert or overwrite starts it afresh), or
	 * dropped by a delete.
	 */
	public boolean next() throws IOException {
		m_current = null;
		if (++m_position >= m_items.size())
			return false;
		String id = m_items.get(m_position);
		m_current = m_operation == INSERT || m_operation == INSERT_POINTER || m_operation == OVERWRITE ? null
				: m_file.readItem(id);
		if (m_current == null)
			m_current = new StoreRecord(m_file, id);
		if (m_operation == DELETE || m_operation == DELETE_POINTER)
			m_current.setDeleted();
		if (m_operation != SELECT) {
			m_written.add(m_current);
			if (m_transaction != null)
				m_transaction.add(m_current);
		}
		return true;
	}

	/** Writes bytes to the field of a selection of the current item. */
	public void write(int selection, int field, byte[] data, int offset, int length, int position) {
		m_current.write(field(selection, field), data, offset, length, position);
	}

	/** Reads bytes of the field of a selection of the current item; the item id for selection 0. */
	public int read(int selection, int field, byte[] data, int offset, int position, int length) {
		int number = field(selection, field);
		if (number != ITEM_ID)
			return m_current.read(number, position, data, offset, length);
		byte[] id = m_current.getId().getBytes(StoreStream.UTF16);
		int count = Math.max(0, Math.min(length, id.length - position));
		System.arraycopy(id, position, data, offset, count);
		return count;
	}

	/** Drops the items of the last run. */
	public void abandon() {
		if (m_transaction != null)
			m_transaction.remove(m_written);
		m_written.clear();
	}

	/** Ends the query: outside a transaction the items it wrote are kept in its file. */
	public void end() throws IOException {
		List<StoreRecord> written = new ArrayList<StoreRecord>(m_written);
		m_written.clear();
		if (m_transaction == null) {
			for (StoreRecord record : written)
				record.getFile().keep(record);
			StoreBackup.kept(written);
		}
	}
}
