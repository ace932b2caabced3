/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a query object of the
 * record layer (com.drabenix.server.jni.JXQuery). It finds the items of its file that its conditions
 * name (equalities of the item id or of a field's text), runs its operation on them (select,
 * insert, update, delete; create and drop for the items of a catalogue, an inserted or created item
 * taking a new id when no condition names one; adding and removing values of a catalogue item's
 * fields, which are lists of values, such as the indexes of a file's item in its account's metadata
 * file; lock, which writes an entry of the store's lock table for each item, see StoreLocks; a write
 * of an item another user holds such a lock on is refused) and
 * holds the items it writes: a query of no transaction keeps them in its file when it ends or turns
 * to another file; one enlisted in a transaction hands them to the transaction as it writes them,
 * and finds the items the transaction wrote before.
 * Abandoning the query drops the items of its last run.
 */
package nativestore;

import com.drabenix.server.jni.JXQueryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record query: file, conditions, selections, operation, and the items written.
 */
public final class StoreRecordQuery {
	/** Field coordinates of the item id and of the dynamic field (whose number each call names). */
	private static final int ITEM_ID = -99, DYNAMIC = -15;
	private static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, CREATE = 5, DROP = 6, ADD_VALUES = 7,
			REMOVE_VALUES = 8, LOCK = 10, OVERWRITE = 12, UPDATE_INDEX = 13;

	private StoreFile m_file;
	private String m_itemId;
	private final List<Integer> m_selections = new ArrayList<Integer>();
	private int m_operation;
	private List<String> m_items = Collections.emptyList();
	private int m_position;
	private StoreRecord m_current;
	private final List<StoreRecord> m_written = new ArrayList<StoreRecord>();
	private StoreTransaction m_transaction;
	private boolean m_cancelled;
	/** Equality conditions on fields other than the item id: field number and value. */
	private final Map<Integer, String> m_conditions = new HashMap<Integer, String>();
	private long m_lockOwner;

	public StoreRecordQuery(Object target) {
		m_file = target instanceof StoreFile ? (StoreFile) target : null;
	}

	/** The file the query runs on, or null. */
	public StoreFile getFile() {
		return m_file;
	}

	public void cancel() {
		m_cancelled = true;
	}

	/** Whether the query was cancelled since this was last asked. */
	public boolean takeCancellation() {
		boolean cancelled = m_cancelled;
		m_cancelled = false;
		return cancelled;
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
		m_conditions.clear();
		m_selections.clear();
		m_items = Collections.emptyList();
		m_current = null;
	}

	/** Adds a condition; equalities (of the item id or of a field's text) are the ones served. */
	public void addCondition(int operator, int[] field, String value) {
		if (operator != 0 || field == null)
			throw new UnsupportedOperationException("record condition " + operator + " on " + Arrays.toString(field));
		if (field[0] == ITEM_ID)
			m_itemId = value;
		else
			m_conditions.put(field[0], value);
	}

	/** The user (by a client id) the query sets locks and writes items for. */
	public void setLockOwner(long clientId) {
		m_lockOwner = StoreLocks.owner(clientId);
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

	/**
	 * Finds the items the query runs on: the one its condition names, else all of its file; a query
	 * enlisted in a transaction sees its file as the transaction does (with what it wrote before).
	 */
	public void execute() throws IOException {
		if (m_file != null && m_transaction != null) {
			m_file = new StoreFile(m_file.getAccount(), m_file.getName());
			m_file.setTransaction(m_transaction);
		}
		m_written.clear();
		m_position = -1;
		m_current = null;
		if (m_file == null)
			m_items = Collections.emptyList();
		else if ((m_itemId == null || m_itemId.isEmpty()) && (m_operation == INSERT || m_operation == CREATE))
			m_items = Collections.singletonList(m_file.newId());
		else if (m_itemId == null)
			m_items = new ArrayList<String>(m_file.getDocumentNames());
		else if (m_operation == CREATE ? !m_file.isPresent(m_itemId) : m_operation == INSERT || m_file.isPresent(m_itemId))
			m_items = Collections.singletonList(m_itemId);
		else
			m_items = Collections.<String> emptyList();
		if (!m_conditions.isEmpty()) {
			List<String> found = new ArrayList<String>();
			for (String id : m_items)
				if (meets(m_file.readItem(id)))
					found.add(id);
			m_items = found;
		}
	}

	/** Whether the item's fields hold the values the conditions name. */
	private boolean meets(StoreRecord item) {
		for (Map.Entry<Integer, String> condition : m_conditions.entrySet())
			if (!item.getText(condition.getKey()).equals(condition.getValue()))
				return false;
		return true;
	}

	/**
	 * Moves to the next item: as it was written (an insert or overwrite starts it afresh), or
	 * dropped by a delete; a change of an item another user holds a long-term lock on is refused.
	 */
	public boolean next() throws IOException, JXQueryException {
		m_current = null;
		if (++m_position >= m_items.size())
			return false;
		String id = m_items.get(m_position);
		if (m_operation == UPDATE || m_operation == DELETE || m_operation == OVERWRITE || m_operation == UPDATE_INDEX)
			StoreLocks.checkWrite(m_file, id, m_lockOwner);
		m_current = m_operation == INSERT || m_operation == OVERWRITE || m_operation == CREATE ? null : m_file.readItem(id);
		if (m_current == null)
			m_current = new StoreRecord(m_file, id);
		if (m_operation == DELETE || m_operation == DROP)
			m_current.setDeleted();
		if (m_operation == LOCK)
			written(StoreLocks.entry(m_file, id, m_lockOwner));
		else if (m_operation != SELECT)
			written(m_current);
		return true;
	}

	private void written(StoreRecord record) {
		m_written.add(record);
		if (m_transaction != null)
			m_transaction.add(record);
	}

	/** Writes bytes to the field of a selection of the current item. */
	public void write(int selection, int field, byte[] data, int offset, int length, int position) {
		if (m_operation == ADD_VALUES || m_operation == REMOVE_VALUES) {
			byte[] value = Arrays.copyOfRange(data, offset, offset + length);
			if (m_operation == ADD_VALUES)
				StoreIndexBuild.added(this, m_current, field(selection, field), value);
			m_current.setValue(field(selection, field), value, m_operation == ADD_VALUES);
		} else
			m_current.write(field(selection, field), data, offset, length, position);
	}

	/**
	 * Begins a write (data model 3) of the named item by the operation for the user of the client
	 * id; returns the selection of its fields, whose numbers each write names.
	 */
	public int beginWrite(String name, int operation, long clientId) throws IOException {
		setLockOwner(clientId);
		m_itemId = name;
		prepare(operation);
		execute();
		return addSelection(new int[] { DYNAMIC });
	}

	/** Appends node events (data model 3) to the current item, in the field its nodes are read from. */
	public void appendEvents(byte[] events) {
		m_current.write(StoreDocument.EVENTS_FIELD, events, 0, events.length, -1);
	}

	/** Reads bytes of the field of a selection of the current item; the item id for selection 0. */
	public int read(int selection, int field, byte[] data, int offset, int position, int length) {
		int number = field(selection, field);
		if (number != ITEM_ID)
			return m_current.read(number, position, data, offset, length);
		return read(m_current.getId().getBytes(StoreStream.UTF16), data, offset, position, length);
	}

	/** Reads up to length bytes of a value from a byte offset; returns their count (0 at its end). */
	public static int read(byte[] value, byte[] data, int offset, int position, int length) {
		int count = Math.max(0, Math.min(length, value.length - position));
		System.arraycopy(value, position, data, offset, count);
		return count;
	}

	/** The text of the field of a selection of the current item. */
	public String text(int selection, int field) {
		return m_current.getText(field(selection, field));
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
