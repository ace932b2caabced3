/*
 * Runs a named backup definition on a policy schedule. The constructor loads the definition's URI
 * list and takes the backup type from the schedule, defaulting to FULL. execute runs the backup
 * synchronously in a system-mode session only when the server is ready, and always clears the
 * running flag and closes the session afterwards.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.schedule.Schedule;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.session.tlx.TLXLocalSession;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.Arrays;
import java.util.List;

/**
 * Class for scheduled backups
 */
public class BackupScheduledTask extends Schedule
{   
    private boolean m_isExecuting;
    private String m_backupName;
    private TLSBackupDescriptor m_tlsBackupDescriptor;
    private List<String> m_uriList;
    private long m_scheduleId;
    private BackupType m_backupType;

    /**
     * Creates a new scheduled backup, with a given name and schedule.
     * 
     * @param backupName The name of the backup definition.
     * @param schedule The schedule to run the backup on.
     * @throws TLException
     */
    public BackupScheduledTask(String backupName, PolicyScheduleType schedule) throws TLException 
    {
        super(schedule);
        m_backupName = backupName;
        DocumentId backupId = new DocumentId(CollectionId.BACKUP_COLLECTION, m_backupName);
        TLSBackupInstanceFactory.getInstance();
        m_tlsBackupDescriptor = TLSBackupInstanceFactory.getTLSBackupDescriptor(backupId);
        // The URI list is taken from the descriptor once, when the task is built.
        m_uriList = Arrays.asList(m_tlsBackupDescriptor.getUri());
        m_backupType = schedule.getType();
        if (m_backupType == null) {
        	m_backupType = BackupType.FULL;
        }
        // Stays -1 until setScheduleId is called.
        m_scheduleId = -1;
    }

    public void execute()
    {
    	if (Server.getInstance().isServerReady()) {
    		// The base class's execute runs first, before the backup itself.
    		super.execute();
			// Locks on the task, so overlapping calls on the same task run one after another;
			// isExecuting reports true only while a run is in progress.
			synchronized(this) {
				Session backupSession = null;
				try
				{
					TraceLogMessage.info("Starting backup on schedule: Backup " + m_backupName + " " + m_backupType.toString() + m_uriList.toString()); 
					if (!m_isExecuting)
					{
						m_isExecuting = true;
						backupSession = SessionFactory.createSystemSession();
						
						RequestStateManager.setSession(backupSession);
						
						// The session runs in system mode for the backup and returns to user mode
						// in the finally block.
						backupSession.enterSystemMode();
						
						TLXLocalSession localSession = new TLXLocalSession(this);
						backupSession.registerLocalSession(localSession);
		
						BackupRestoreFactory.getInstance().create().backup(
								ServerRuntime.getInstance(), m_uriList, m_backupName, m_backupType, true, false);
						TraceLogMessage.info("Successfully ran backup on schedule: Backup " + m_backupName + " " + m_backupType.toString() + m_uriList.toString()); 
					}
					else
					{
						TraceLogMessage.warn("Backup " + m_backupName + " is already running, skipping this run."); 
					}
				}
				catch (TLException e)
				{
					TraceLogMessage.error("Failed to run backup on schedule.", e);
				} finally {
					// Cleared on every path; the session is cleaned up only if it was created.
					m_isExecuting = false;
					if (backupSession != null) {
						try {
							backupSession.returnToUserMode();
							backupSession.flagForTermination();
							backupSession.release();
						} catch (TLException e) {
							TraceLogMessage.error("Failed to close scheduled backup session.", e);
						}
					}
				}
			// End synchronized block.
			}
    	} else {
    		// When the server is not ready the run is skipped and only logged.
    		TraceLogMessage.error("BackupScheduledTask: unable to execute scheduled backup because the server is not ready.");
    	}
    }

    public void stop()
    {

    }

    public void release()
    {

    }

    public boolean isExecuting()
    {
        return m_isExecuting;
    }
    
    public String getName() {
        return m_backupName;
    }
    
    public void setScheduleId(long scheduleId) {
    	m_scheduleId = scheduleId;
    }
    
    public long getScheduleId() {
    	return m_scheduleId;
    }

    public BackupType getBackupType() {
    	return m_backupType;
    }
    
	@Override
	public String getIdentifer() {
		return m_backupName;
	}
}
