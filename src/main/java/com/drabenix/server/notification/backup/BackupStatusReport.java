package com.drabenix.server.notification.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupRestoreFactory;
import com.drabenix.server.backup.BackupRestoreNotification;
import com.drabenix.server.backup.BackupStaging;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.notification.Notifiable;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BackupStatusReport 
{
	private static final BackupStatusReport m_thisInstance = new BackupStatusReport();
	/**
	 * Plain HashMap; every access happens under the singleton's lock, in registerNotification and
	 * sendNotification.
	 */
	private static final Map<String, BackupRestoreNotification> NOTIFICATIONS =  new HashMap<String, BackupRestoreNotification>(); 
	/**
	 * Backup name to the count of start notifications not yet balanced. Synchronized because
	 * isActive reads it without the instance lock.
	 */
	private static final Map<String, BackupStartReferenceCount> ACTIVE_BACKUPS = 
		Collections.synchronizedMap(new HashMap<String, BackupStartReferenceCount>());
	
	private static class BackupStartReferenceCount
	{
		/**
		 * Starts at 1 because an entry is only created by the first start notification.
		 */
		private int m_refCount = 1;
		
		synchronized void increment() { ++m_refCount; }
		synchronized void decrement() { --m_refCount; }
		synchronized boolean isRemovable() { return m_refCount <= 0; }
	}
	
	public static BackupStatusReport getInstance()
	{ return m_thisInstance; }
	
	/**
	 * True from the first start until stops and failed starts balance the count. E.g. two starts
	 * and one OK stop leave the count at 1, still active.
	 */
	public static boolean isActive(String backupName)
	{ return ACTIVE_BACKUPS.containsKey(backupName); }
	
	/**
	 * Note:
	 *   0. onStart can be the first beginning of each backup-session of a backup-job (in the sense of multi-thread)
	 *      as TLXServer's native implementation will spin off multi-start-notifications along the different
	 *      stages of current backup.
	 */
	int onStart(BackupNotifiedContext ctx)
	{
		synchronized(this)
		{
			// TLXServer can spin off multiple start-notification.
			// Let's utilize this for reference-counting which will ease its utilization in proceed().
			// On the other hands, onCompletion should issue only once per each notifyOperation basis.
			// Note:
			//   We need not to worry about endless call-man as TLXServer is synchronized across all type of
			// backup jobs for now.
			try
			{
				// The reference is taken before anything else can fail, so the catch below can
				// release it. A RETRY returned from proceed or an exception releases it.
				backupActiveReferencing(ctx.getBackupName());
				// A malformed info[5] throws here, sending control to the catch, which drops the
				// reference and returns RETRY.
				BackupStaging.getInstance().set(ctx.getBackupTag());
				BackupRedoHeader redoHdr = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, (byte)'P');
				
				// Lock order is this instance, then the transaction manager; onCompletion takes
				// them in the same order.
				synchronized(Server.getInstance().getTransactionManager())
				{
					int rc = proceed(ctx, redoHdr);
					
					// no push forward if any failure ... 
					//   retry is triggered by the native.
					if(rc == Notifiable.OK_STATUS)
					{
						// Freeze runs only once the 'P' redo record has committed; on RETRY native
						// resends the start and nothing is frozen.
						long errorCode = TLXServer.freeze(ctx.getBackupTag());
						TraceLogMessage.info("freeze point return code: " + errorCode);
					}
					else backupActiveDereferencing(ctx.getBackupName());
					return rc;
				}
			}
			catch(Exception ex)
			{
				backupActiveDereferencing(ctx.getBackupName());
				TraceLogMessage.error("invalid info format found in backup notification.", ex);
				return Notifiable.RETRY_STATUS;
			}
		}
	}
	
	/**
	 * Unfreeze, then callbacks, then the 'R' redo record. The active-backup reference is dropped
	 * only when rc ends OK; any exception leaves rc at RETRY.
	 */
	synchronized int onCompletion(BackupNotifiedContext ctx)
	{
		int rc = Notifiable.RETRY_STATUS;
		
		try
		{
			synchronized(Server.getInstance().getTransactionManager())
			{
				// Unfreeze runs before proceed and whatever its outcome, so a retried stop calls
				// it again.
				long errorCode = TLXServer.unfreeze();
				TraceLogMessage.info("freeze point return code: " + errorCode);
				BackupRedoHeader redoHdr = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, (byte)'R');
				
				// sendNotification logs and swallows its own exceptions, so a failing callback
				// never changes rc.
				sendNotification(ctx);
				rc = proceed(ctx, redoHdr);
				return rc;
			}
		}
		catch(Exception ex) // This is logging kind of function. Thus, no pushforward for backing-off ...
		{
			TraceLogMessage.error("failed on backup completion notification.", ex);
			return Notifiable.RETRY_STATUS;
		}
		finally
		{
			// TLXServer can spin off multiple stop-notification. 
			// TLXServer is synchronized on backup-session across all type backup jobs
			// thus the lock shall be always accquired before any of stop-notifications can issue
			// in ideal world. As there is no "back-pressure" imposed from this implementation side
			// to alleviate such multiple stop-issue from native, let's take advantage of this
			// and utilize such multiple notifyOperation's for reference-counting the termination
			// of a backup job once and for all.
			// Note:
			//    onStart() is synchronized as well; therefore
			//.   the endless callback-man issue cannot occur here as well.
			if(rc == Notifiable.OK_STATUS) backupActiveDereferencing(ctx.getBackupName());
		}
	}
	
	/**
	 * Writes a backup redo header inside an internal transaction on a system session. Every
	 * failure becomes RETRY_STATUS; nothing is thrown to the caller.
	 */
	private static int proceed(BackupNotifiedContext ctx, BackupRedoHeader redoHdr)
	{
		int rc = Notifiable.OK_STATUS;
		Session ssn = null;
		long tag = 0;
		
		// A null or short info, or a non-numeric tag, returns RETRY before any session or
		// transaction exists.
		try 
		{ tag = Long.parseLong(ctx.getInfo()[5].trim()); } // parsing long from info
		catch(Exception ex)
		{ 
			TraceLogMessage.error("invalid info format found in backup notification.", ex);
			return Notifiable.RETRY_STATUS; // leave the ball to native to deal broken format
											// flag
		} 
		
		try
		{
			ssn = SessionFactory.createSystemSession();
			RequestStateManager.setSession(ssn);
			RulesDataSource.initializeLocalSession(DataSourceNameInstanceFactory.getInstance().getName("root"));
			
			InternalTransactionHandler.getInstance().begin();
			
			// Backup on any slave should not be considered
			if(Server.isPublisher() == true) // Backup is orthogonal to slave-role, but not publisher-role.
			{
				redoHdr.setBackupState(ctx.getBackupState());
				// If the transaction manager is not a TLTransactionManager, the ClassCastException
				// reaches the Throwable branch and yields RETRY.
				redoHdr.setLastCommittedId(((TLTransactionManager)(Server.getInstance().getTransactionManager())).
						getLastCommittedTransactionId());
				redoHdr.stampTime();
				redoHdr.setBackupTag(tag);
				redoHdr.setInternalEntryId("tig:///admin");
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHdr);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			
			InternalTransactionHandler.getInstance().commit();
		}
		// The backup on a server that encountered an exception does not require a redo log entry as it is not being considered for recovery
		catch(TLException ex)
		{
			rc = Notifiable.RETRY_STATUS; 
			TraceLogMessage.warn(ex);
			try { InternalTransactionHandler.getInstance().rollback(); }
			catch(TransactionSystemException tsex)
			{ TraceLogMessage.error(tsex); }
		}
		catch (Throwable ex) // will encounter if any serious consideration
		{
			rc = Notifiable.RETRY_STATUS; 
			TraceLogMessage.error(ex);
			try { InternalTransactionHandler.getInstance().rollback(); }
			catch (TransactionSystemException tsex)
			{ TraceLogMessage.error(tsex);	}
		}
		finally
		{
			// Session cleanup runs on success and failure alike; a release error is only logged
			// and leaves rc unchanged.
			if(ssn != null)
			{
				try
				{
					ssn.flagForTermination();
					ssn.release();
				}
				catch(SessionException ex)
				{ TraceLogMessage.error(ex); }
			}
		}
		
		return rc;
	}
	
	void registerNotification(BackupRestoreNotification notification)
	{ 
		synchronized(this)
		{ NOTIFICATIONS.put(notification.getId(), notification); }
	}
	
	/**
	 * Updates logs, then removes the registered callback by id, so each completion reaches a
	 * callback at most once.
	 */
	private void sendNotification(BackupNotifiedContext ctx)
	{
		synchronized(this)
		{
			// callback handler
			try
			{
				BackupRestoreFactory.getInstance().create().updateLogsOnCompleteNotification(ServerRuntime.getInstance(), ctx);
				String notificationId = BackupRestoreNotification.getNotificationId(ctx);
				BackupRestoreNotification notification = NOTIFICATIONS.remove(notificationId);
				if(notification != null) notification.notifyCompletion(ctx);
			}
			catch(Exception ex)
			{ TraceLogMessage.error("sendNotification failed", ex); }
		}
	}

	/**
	 * Every caller holds the instance lock, which keeps this containsKey/put pair from
	 * interleaving with another update.
	 */
	private static void backupActiveReferencing(String backupName)
	{
		if(ACTIVE_BACKUPS.containsKey(backupName))
		{ ACTIVE_BACKUPS.get(backupName).increment(); }
		else ACTIVE_BACKUPS.put(backupName, 
				new BackupStartReferenceCount());
	}
	
	/**
	 * An unknown name is ignored. The entry is removed once the count reaches zero or below.
	 */
	private static void backupActiveDereferencing(String backupName)
	{
		if(ACTIVE_BACKUPS.containsKey(backupName))
		{
			BackupStartReferenceCount refCount = 
				ACTIVE_BACKUPS.get(backupName);
		
			refCount.decrement();
			if(refCount.isRemovable()) ACTIVE_BACKUPS.remove(backupName);
		}
	}
}
