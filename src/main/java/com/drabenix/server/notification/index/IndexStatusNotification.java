package com.drabenix.server.notification.index;

import com.drabenix.server.Server;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.notification.Notifiable;
import com.drabenix.server.notification.backup.BackupStatusNotification;
import com.drabenix.server.notification.log.LoggingStatusNotification;
import com.drabenix.server.notification.resize.ResizeStatusNotification;
import com.drabenix.server.xquery.ServerRuntime;

/**
 * Single entry for native task states; dispatches to the logging, index, backup and resize
 * handlers by task state.
 */
public final class IndexStatusNotification implements Notifiable
{
	final static int IGNORED_ON_COLLECTION_NOT_EXIST = 0;
	
	/**
	 * Native field numbers sit this far above the index into a collection's node-definition list,
	 * e.g. field 7 is list entry 2.
	 */
	final static int FIELD_NODE_NUMBER_OFFSET = 5;
	
	// status-reported list
	final static int CREATE_INDEX_TASK_START = 0x204501;
	final static int CREATE_INDEX_TASK_STOP = 0x204502;
	
	// task-states known to status-notification
	final static int TASK_STATE_UNKNOWN = -1;
	/**
	 * Parallel to TASKS_STATES: keep both the same length and order, with the unknown entry last,
	 * as getTaskState relies on that.
	 */
	final static int TASK_MATCHED[] = { IndexStatusNotification.CREATE_INDEX_TASK_START,
			IndexStatusNotification.CREATE_INDEX_TASK_STOP,
			IndexStatusNotification.TASK_STATE_UNKNOWN };
	final static String[] TASKS_STATES = { "create-index-started", "create-index-stopped", "unknown" };
	
	// task-state
	static int taskState = Integer.MIN_VALUE;
	
	/**
	 * @info[0] status
	 * @info[1] database-name;
	 * @info[2] collection-name;
	 * @info[4] field-number
	 * @return Either Notifiable.OK_STATUS or Notifiable.RETRY_STATUS
	 * @see Notifiable
	 */
	public static int updateStatus(int taskState, int exceptionCode, int errorCode, String[] info)
	{
		int rc = Notifiable.OK_STATUS;
		
		switch(taskState)
		{
			case 125185: // logging status
			{
				rc = LoggingStatusNotification.log(taskState, exceptionCode, errorCode, info);
			}
			break;
			case CREATE_INDEX_TASK_START:
			case CREATE_INDEX_TASK_STOP:
			{
				rc = notifyingIndex(taskState, exceptionCode, errorCode, info);
			}
			break;
			case BackupStatusNotification.BACKUP_TASK_START:
			case BackupStatusNotification.BACKUP_TASK_STOP:
			{
				rc = notifyingBackup(taskState, exceptionCode, errorCode, info);
			}
			break;
			case 2111759: // resize started
			case 2111762: // resize finished
			{
				rc = ResizeStatusNotification.updateStatus(taskState, exceptionCode, errorCode, info);
			}
			break;
			// An unrecognized task state returns RETRY rather than being dropped.
			default:
			{
				TraceLogMessage.error("task state is not recognized: " + taskState);
				rc = Notifiable.RETRY_STATUS;
			}
		}
		
		return rc;
	}
	
	private static int notifyingIndex(int taskState, int exceptionCode, int errorCode, String[] info)
	{
		int rc = Notifiable.OK_STATUS;
		
		// Start notifications are acknowledged with OK and touch no collection.
		if(IndexStatusNotification.CREATE_INDEX_TASK_START == taskState)
		{ } // Let's do nothing at this stage.
		else
		{
			// Only stop notifications wait for a ready server; before that native gets RETRY.
			if(Server.getInstance().isServerReady()) // check readiness if possible, otherwise bail out
			{
				// Only the length is checked here; unparsable values are handled in
				// IndexStatusReport.proceed. Too-short info is dropped with OK so native stops
				// resending it.
				if(info != null && info.length >= 5)	// check info[4] (field-number) minimum size requirement
				{
					rc = IndexStatusReport.getInstance().notifyOnStatus(ServerRuntime.getInstance(),
							new IndexNotifiedContext(taskState, exceptionCode, errorCode, info));
				}
				else
				{
					rc = Notifiable.OK_STATUS; // forget about it
					TraceLogMessage.error("Forget the current index notification since bad index status-notification info given from native.");
				}
			}
			else
				rc = Notifiable.RETRY_STATUS; // native has no control anymore 
				 							  // to decide whether the current scan is a lucky one just timed out 
											  // due to no ready-server at the moment of startup.
		}
		
		return rc;
	}
	
	private static int notifyingBackup(int taskState, int exceptionCode, int errorCode, String[] info)
	{ return BackupStatusNotification.updateStatus(taskState, exceptionCode, errorCode, info); }
}
