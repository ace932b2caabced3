package com.drabenix.server.notification.backup;

import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupRestoreNotification;
import com.drabenix.server.notification.Notifiable;

/**
 * Entry point for backup task states, reached directly or through IndexStatusNotification's
 * dispatch.
 */
public class BackupStatusNotification implements Notifiable 
{
	// Native will notify us with these task-states.
	final public static int BACKUP_TASK_START = 0x48201; // Start of backup defined in native.
	final public static int BACKUP_TASK_STOP = 0x48202;	// end of backup defined in native. 
	
	/*
	 * output param name="info" type="String[]"
	 *       name="taskid" desc=""/
	 *       name="collection" desc=""/
	 *       name="op" desc=""/
	 *  /output
	 * @return Notifiable.RETRY_STATUS when recognizable server initialization is not finished or unknown backup-state given by native.
	 * @see Notifiable
	 */
	
	public static int updateStatus(int backupTaskState, int exceptionCode, int errorCode, String info[])
	{
		// Stays RETRY_STATUS when the server is not ready or the task state is neither start nor
		// stop, so native retries later.
		int statusCode = RETRY_STATUS;
		
		if(Server.getInstance().isServerReady()) // Don't bother notification since we have no server born ready.
		{
			if(BACKUP_TASK_START == backupTaskState)
			{ 
				statusCode = BackupStatusReport.getInstance().onStart(
						new BackupNotifiedContext(backupTaskState, exceptionCode, errorCode, info));
			}
			else if(BACKUP_TASK_STOP == backupTaskState)
			{
				statusCode = BackupStatusReport.getInstance().onCompletion(
						new BackupNotifiedContext(backupTaskState, exceptionCode, errorCode, info));
			}
		}
		
		return statusCode;
	}
	
	/**
	 * Callbacks are kept by id until the first matching completion removes them.
	 */
	public static void registerNotification(BackupRestoreNotification notification)
	{ BackupStatusReport.getInstance().registerNotification(notification); }
}
