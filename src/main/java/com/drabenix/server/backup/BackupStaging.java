/*
 * Singleton that records whether a backup has started and under which tag, with every read and
 * write taken under the instance's lock.
 */
package com.drabenix.server.backup;

/**
 * Holds the control information that the backup is active.
 */
public class BackupStaging{
	private long m_backupTag;
	private boolean m_isStarted;
	private static final BackupStaging M_INSTANCE = new BackupStaging();
	
	private BackupStaging(){
		m_backupTag = 0;
		m_isStarted = false;
	}
	
	public static final BackupStaging getInstance(){
		return(M_INSTANCE);
	}
	
	public final synchronized boolean isStarted(){
		return(m_isStarted);
	}
	
	/**
	 * Only the flag is cleared, so getBackupTag still returns the tag last passed to set.
	 */
	public final synchronized void reset(){
		m_isStarted = false;
	}
	
	public final synchronized void set(final long backupTag){
		m_isStarted = true;
		m_backupTag = backupTag;
	}
	
	/**
	 * @return the m_backupTag
	 */
	public final synchronized long getBackupTag() {
		return m_backupTag;
	}

}
