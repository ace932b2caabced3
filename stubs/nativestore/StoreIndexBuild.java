/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): the engine's build of
 * a field index. A record query adds an index to a file by adding values to the fields of the
 * file's item in its account's metadata file (field 31 the indexed field's number, 32 the index's
 * name, its data-type correlation, 33 "index-" and the field number); the query's create-index
 * option (setCreateIndexOpt), which the Java side sets for a synchronous build, has the index built
 * as it is created. Without it the store builds the index once the item is kept, on a thread of its
 * own that inherits no request state of the Java side, as the engine does, and reports the build's
 * end to the notification callback the Java side names (TasksConstants.NOTIFICATION_CALLBACK,
 * "J,class,method") with the index task's stop state and its details: the status (1, available),
 * the database (the account), the collection (the item's id), nothing at 3, and the field number;
 * again until it is accepted. The store keeps no index structure, so the build has nothing to do.
 */
package nativestore;

import com.drabenix.server.backup.tlx.TasksConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds the indexes a record query created without the create-index option, and reports their end.
 */
public final class StoreIndexBuild implements Runnable {
	private static final int INDEXED_FIELD = 31, CREATE_INDEX_TASK_STOP = 0x204502;
	private static final String AVAILABLE = "1";
	/** The queries whose create-index option is off. */
	private static final Set<StoreRecordQuery> DEFERRING = Collections.newSetFromMap(new WeakHashMap<StoreRecordQuery, Boolean>());
	/** The field numbers of the indexes to build, by the written item that created them. */
	private static final Map<StoreRecord, List<String>> PENDING = new WeakHashMap<StoreRecord, List<String>>();

	private final StoreRecord m_item;
	private final String m_fieldNumber;

	private StoreIndexBuild(StoreRecord item, String fieldNumber) {
		m_item = item;
		m_fieldNumber = fieldNumber;
	}

	/** Sets the query's create-index option: on, an index it creates is built at once. */
	public static synchronized void setOption(StoreRecordQuery query, boolean buildNow) {
		if (buildNow)
			DEFERRING.remove(query);
		else
			DEFERRING.add(query);
	}

	/**
	 * Notes a value a query added to a field of an item: the field number of an index it creates
	 * without the create-index option is built once the item is kept.
	 */
	public static synchronized void added(StoreRecordQuery query, StoreRecord item, int field, byte[] value) {
		if (field == INDEXED_FIELD && DEFERRING.contains(query))
			PENDING.computeIfAbsent(item, pending -> new ArrayList<String>()).add(new String(value, StoreStream.UTF16));
	}

	/** Starts the builds of the indexes the kept item created, each on a thread of its own. */
	public static synchronized void kept(StoreRecord item) {
		List<String> fieldNumbers = PENDING.remove(item);
		for (int i = 0; fieldNumbers != null && i < fieldNumbers.size(); i++) {
			Thread thread = new Thread(null, new StoreIndexBuild(item, fieldNumbers.get(i)),
					"store index build " + item.getId() + " " + fieldNumbers.get(i), 0, false);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run() {
		String[] info = { AVAILABLE, m_item.getFile().getAccount(), m_item.getId(), "", m_fieldNumber };
		try {
			StoreBackup.notify(TasksConstants.NOTIFICATION_CALLBACK, CREATE_INDEX_TASK_STOP, info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
