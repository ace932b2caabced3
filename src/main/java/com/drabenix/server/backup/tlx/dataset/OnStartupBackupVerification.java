/*
 * Reconciles the dm tasks collection when the server starts. A subscriber runs a query over the
 * collection and steps through every result. Any other server lists the unique id of each task
 * record and rewrites that record's attribute 26, the server-name attribute, to its own name
 * through TLXBackupModifier. Both queries acquire an account, a collection handle and a pooled
 * query in that order, and give them back in reverse order.
 */
package com.drabenix.server.backup.tlx.dataset;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.common.TLXBackupModifier;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.DocumentId;
import com.drabenix.util.IntObjectMap;

import java.util.ArrayList;
import java.util.List;

public class OnStartupBackupVerification {

	private static final List<String> TASK_RECORDS = new ArrayList<String>();
	 
	static {
		TASK_RECORDS.add("runNow");
		TASK_RECORDS.add("sunday");
		TASK_RECORDS.add("monday");
		TASK_RECORDS.add("tuesday");
		TASK_RECORDS.add("wednesday");
		TASK_RECORDS.add("thursday");
		TASK_RECORDS.add("friday");
		TASK_RECORDS.add("saturday");
	 }
	
	public void execute() throws TLException {
		if (Server.isSubscriber()) {
			doClear();
		}
		else {
			doUpdate();
		}
	}
	
	private static void doUpdate() throws TLException {
		List tasks = getTaskRecords();
		// With no task records nothing is written and no entry id is built.
		if (!tasks.isEmpty())  {
			// One entry id is reused for every record; its document id is replaced before each
			// update, so update must be done with it before the next iteration.
			InternalEntryId entryToModify = getInternalEntryId();
			for (String recordId : (List<String>) tasks) {
				entryToModify.setDocumentId(new DocumentId(entryToModify.getCollectionId(), recordId));
				update(entryToModify);
			}
		}
	}
	
	/**
	 * @return entry id of the dm tasks collection
	 * @throws TLException
	 */
	private static InternalEntryId getInternalEntryId() throws TLException {
		InternalEntryId entryToModify = new InternalEntryId("dm", "tasks");
		return entryToModify;
	}

	/**
	 * Clears the tasks container.
	 */
	private static void doClear() throws TLException {
		TLXAccount account = null;
		TLXFile collection = null;
		TLXNativeQuery query = null;

		try {
			InternalEntryId tasksEntry = getInternalEntryId();
			account = TLXResourceManager.getInstance().acquireTLXAccount(tasksEntry.getEntryIdOfDatabase());
			collection = new JFile(account, tasksEntry.getCollectionId().getId(), "tasks");

			// The query is taken from a pool and must go back to it in the finally block;
			// setOwner, prepare, execute and next are called in that order.
			query = JniQueryPool.getInstance().acquire(collection);
			query.setOwner();
			query.prepare(4);
			query.execute();
			while (query.next()) {
				// drain the query results
			}
		} catch (JXQueryException e) {
			// Query failures are rethrown as TLException so callers handle one exception type; the
			// finally blocks still run as it propagates.
			throw new TLException(e);
		}
		finally {
			// Nested finally blocks release query, then collection, then account, and each later
			// release runs even if an earlier one throws.
			try {
				JniQueryPool.getInstance().release(query);
			}
			finally {
				try {
					if (collection != null) {
						collection.release();
					}
				}
				finally {
					TLXResourceManager.getInstance().releaseTLXAccount(account);
				}
			}
		}
	}
	
	/**
	 * @return List
	 * @throws TLException
	 */
	private static List<String> getTaskRecords() throws TLException {
		TLXAccount account = null;
		TLXFile collection = null;
		TLXNativeQuery query = null;
		List<String> taskRecords = new ArrayList<String>();
		try {
			 InternalEntryId tasksEntry = getInternalEntryId();
			 account = TLXResourceManager.getInstance().acquireTLXAccount(tasksEntry.getEntryIdOfDatabase());
			 collection = new JFile(account, tasksEntry.getCollectionId().getId(), "tasks");
			
			 query = JniQueryPool.getInstance().acquire(collection);
			 query.setOwner();
			 query.prepare(1);
			 query.execute();
			 while (query.next()) {
				 // Each unique id is the record's document id, which doUpdate uses to address the
				 // record.
				 taskRecords.add(query.getUniqueId());
			 }
		} catch (JXQueryException e) {
			throw new TLException(e);
		}
		finally {
			try {
				JniQueryPool.getInstance().release(query);
			}
			finally {
				try {
					if (collection != null) {
						collection.release();
					}
				}
				finally {
					TLXResourceManager.getInstance().releaseTLXAccount(account);
				}
			}
		}
		return taskRecords;
	}


	/**
	 * @param tasksEntry
	 * @throws TLException
	 */
	private static void update(InternalEntryId tasksEntry) throws TLException {
		// 26 equals TasksConstants.SERVERNAME; it is both the only attribute listed for update and
		// the key of the new value, the name of the running server.
		int[] updateCriteria = { 26 };
		
		IntObjectMap updateValues = new IntObjectMap();
		updateValues.put(26, TLXServer.getInstance().getTLXServerName());

		new TLXBackupModifier().update(tasksEntry, "tasks", updateCriteria, updateValues);
	}

}
