/*
 * Applies a native index-status report to the matching field definition of a collection, inside a
 * system session and internal transaction. notifyOnStatus and proceed are synchronized on the
 * single instance, so reports run one at a time, and isCollectionPresent re-enters that monitor
 * from proceed. The return code tells the caller to accept or retry: malformed info and a missing
 * collection are accepted, while failures during the update roll back and ask for a retry.
 */
package com.drabenix.server.notification.index;

import com.drabenix.error.TLException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.notification.Notifiable;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xquery.QueryRuntime;

class IndexStatusReport 
{
	private static final IndexStatusReport m_thisInstance = new IndexStatusReport();
	/**
	 * Entry id of the TLX file that isCollectionPresent searches for collection names.
	 */
	private static final InternalEntryId ADMIN_COLLECTION_IEID = new InternalEntryId(
			DatabaseId.ADMIN_DATABASE, CollectionId.COLLECTION_COLLECTION);
	
	static IndexStatusReport getInstance()
	{ return m_thisInstance; }
	
	private IndexStatusReport() { }
	
	// synchronized for (de)totro from both api to tlx-server-native
	// and between api-replica-update-sql-server-redo-logs to collection-update-meta-data
	synchronized int notifyOnStatus(QueryRuntime qr, IndexNotifiedContext ctx)
	{
		return proceed(qr, ctx);
	}
	
	boolean isCollectionPresent(String collectionName) throws TLException
	{
		// Takes the same monitor that proceed already holds when calling this; Java monitors are
		// reentrant, so the nested call does not block.
		synchronized(this)
		{
			TLXFile tlx = null;
			try
			{
				tlx = TLXResourceManager.getInstance().acquireTLXFile(ADMIN_COLLECTION_IEID);
				return tlx.isItemPresent(collectionName);
			}
			finally
			{
				if(tlx != null) TLXResourceManager.getInstance().releaseTLXFile(tlx);
			}
		}
	}
	
	synchronized int proceed(QueryRuntime qr, IndexNotifiedContext ctx)
	{
		int status = -1;
		int fieldNumber = -1;
		
		try
		{
			// notifyingIndex passes info only when it has at least five entries, so indexes 0
			// through 4 exist.
			status = Integer.parseInt(ctx.getInfo()[0]);
			// Native field numbers are offset by FIELD_NODE_NUMBER_OFFSET (5): field 7 maps to
			// node-definition index 2 below.
			fieldNumber = Integer.parseInt(ctx.getInfo()[4]); // look out FIELD_NODE_NUMBER_OFFSET before accessing the field-node-list in collection
		}
		catch(Exception ex)
		{
			TraceLogMessage.error(ex.getMessage()
					+ "\tnative-exception-code: " + ctx.getExceptionCode()
					+ "\tnative-error-code: " + ctx.getErrorCode()
					+ "\tindex-status-report: " + ctx.getInfo()[0]
					+ "\tfield-reported: " + ctx.getInfo()[4]);
			// Returning OK drops the malformed report and leaves the collection unchanged.
			return Notifiable.OK_STATUS; // tough status for follow-up as collection.trigger will be not invoked at all
		}
		
		String db = ctx.getInfo()[1];
		String col = ctx.getInfo()[2];
		TraceLogMessage.info("INS-START: start-notification: on field: " + fieldNumber
				+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
		
		int rc = Notifiable.OK_STATUS;
		Session ssn = null;
		
		try
		{
			 // Each report gets a fresh system session on the root data source; the finally block
			 // terminates and releases it.
			 ssn = SessionFactory.createSystemSession();
			 RequestStateManager.setSession(ssn);
			 RulesDataSource.initializeLocalSession(DataSourceNameInstanceFactory.getInstance().getName("root"));
					
			 InternalTransactionHandler.getInstance().begin();
					
			 // A collection absent from the admin file is not an error: the transaction still
			 // commits and OK is returned.
			 if(isCollectionPresent(col) == true)
			 {
				 DatabaseId dbId = new DatabaseId(db);
				 CollectionId colId = new CollectionId(dbId, col);
				 new ExclusiveCollectionLock(colId).acquire();
						
				 Collection col2Update = CollectionInstanceFactory.getCollection(colId);
				 // A field number that maps outside the list, or a non-TLX definition, raises an
				 // exception that the Throwable handler turns into RETRY.
				 TLXNodeDefinition nodeDefinition = (TLXNodeDefinition) col2Update.getNodeDefinitionList().get(
						 					fieldNumber - IndexStatusNotification.FIELD_NODE_NUMBER_OFFSET); // do look out offset
				 	// Saving only when the status actually changed avoids rewriting the collection
				 	// for repeated identical reports.
				 	if(nodeDefinition.updateIndexStatus(getStatus(status)) == true)
				 	{ col2Update.save(qr); } // do not save collection on unmodified status-report.
				 	else
				 	{
				 		TraceLogMessage.info("INS-NO-UPDATE: no-update-on-collection: on field: " + fieldNumber
				 				+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
				 	}
			}
			else
			{ 
				TraceLogMessage.info("INS-IGNORE: collection-not-found: on field: " + fieldNumber
						+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
			}
			// Commit runs on both the present and missing-collection paths; a failing commit
			// reaches the handlers below and yields RETRY.
			InternalTransactionHandler.getInstance().commit();
			rc = Notifiable.OK_STATUS;
			TraceLogMessage.info("INS-SUCCESS: successful-end-notification: on field: " + fieldNumber
					+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
		}
		catch(TLException ex)
		{
			// The transaction is rolled back and the native side asked to retry; a failing
			// rollback is only logged.
			rc = Notifiable.RETRY_STATUS;
			TraceLogMessage.error(ex);
			try
			{ InternalTransactionHandler.getInstance().rollback(); }
			catch(TransactionSystemException tsex)
			{ TraceLogMessage.error(tsex); }
			TraceLogMessage.info("INS-RETRY: retry-requested-notification: on field: " + fieldNumber
					+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
		}
		catch(Throwable tex)
		{
			rc = Notifiable.RETRY_STATUS; // will encounter if any serious consideration 
			TraceLogMessage.error(tex);
			try
			{ InternalTransactionHandler.getInstance().rollback(); }
			catch(TransactionSystemException tsex)
			{ TraceLogMessage.error(tsex); }
			TraceLogMessage.info("INS-RETRY: retry-requested-notification: on field: " + fieldNumber
					+ ", status-reported: " + getStatus(status) + ", on: " + db + "/" + col);
		}
		finally
		{
			if(ssn != null)
			{
				try
				{
					ssn.flagForTermination();
					ssn.release();
				}catch(SessionException sessionEx)
				{ TraceLogMessage.error(sessionEx); }
			}
		}
		
		return rc;
	}
	
	/**
	 * Maps native status codes: 1 to AVAILABLE, 3 or 4 to PENDING, and every other value, such as
	 * 2, to ERROR.
	 */
	private static IndexStatusType getStatus(int status)
	{
		IndexStatusType stat;
		switch(status)
		{
			case 1:							stat = IndexStatusType.AVAILABLE		; break;
			case 3:			case 4:			stat = IndexStatusType.PENDING 		; break;
			default:						stat = IndexStatusType.ERROR			; break;
		}
		return stat;
	}
	
	/**
	 * Labels pair with task states by position, so CREATE_INDEX_TASK_STOP at index 1 gives
	 * create-index-stopped.
	 */
	static String getTaskState(int taskState)
	{
		final int len = IndexStatusNotification.TASK_MATCHED.length;
		// Defaults to the last label, unknown, so a state absent from the table falls back to it.
		int matchedIdx = IndexStatusNotification.TASKS_STATES.length - 1; // assume no match: "unknown"
		
		for(int i = 0; i < len; ++i)
		{
			if(IndexStatusNotification.TASK_MATCHED[i] == taskState)
			{ matchedIdx = i; break; }
		}
		return IndexStatusNotification.TASKS_STATES[matchedIdx];
	}
}
