/*
 * Builds a backup record and a backup task that share one backup type, a start time of zero and a
 * freshly generated tag, then stores them either active, to run now, or inactive, to keep. The
 * second constructor also carries restore details and a custom token into the record.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.names.Id;

import java.util.List;

import org.exolab.castor.types.Time;

public class RunNowBackup {

	private final TLXBackupTask m_backupTask;
	private final TLXBackupRecord m_backupRecord;

	public RunNowBackup(boolean isFull, String backupName, String backupLocation, String catalogLocation, boolean catalogLocationDefault)throws BackupErrorException {
		BackupTypes bt;
		// isFull picks FULL; otherwise the backup is INCREMENTAL.
		if (isFull){
			bt = BackupTypes.FULL;
		} else {
			bt = BackupTypes.INCREMENTAL;
		}
		final BackupData backupData = new BackupData(bt, new Time(0), backupName, backupLocation);
		final long backupTag = BackupTagProvider.getInstance().getNextGeneratedBackupTag();
		m_backupRecord = new TLXBackupRecord(backupName, backupData, backupTag);
		m_backupTask= new TLXBackupTask(backupName, backupData, backupTag, catalogLocationDefault);
	}


	/**
	 * backupList fills the slot the first constructor gives to backupLocation; the task's action
	 * is "S" when customTokenOverwrite is true, else "R".
	 */
	public RunNowBackup(boolean isFull, String backupName, String backupList, List<RestoreContext> restoreList, Id databaseId, String customToken, boolean customTokenOverwrite) throws BackupErrorException {
		BackupTypes bt;
		if (isFull){
			bt = BackupTypes.FULL;
		} else {
			bt = BackupTypes.INCREMENTAL;
		}
		final BackupData backupData = new BackupData(bt, new Time(0), backupName, backupList);
		final long backupTag = BackupTagProvider.getInstance().getNextGeneratedBackupTag();
		m_backupRecord = new TLXBackupRecord(backupName, backupData, backupTag, restoreList, databaseId, customToken);
		m_backupTask= new TLXBackupTask(backupName, backupData, backupTag, false);
		m_backupTask.setAction(customTokenOverwrite ? "S" : "R");
	}

	public void run() throws BackupErrorException{
		 start(true);
	}

	/**
	 * The record is updated before the task, so a TLException from the record leaves the task
	 * unwritten; either failure surfaces as a BackupErrorException.
	 */
	private void start(boolean activeFlag) throws BackupErrorException{
		try {
			m_backupRecord.update();
			m_backupTask.setActive(activeFlag);
			m_backupTask.update();		
		} catch (TLException e) {
			throw new BackupErrorException(e);
		}
	}
	
	public void save() throws BackupErrorException{
		 start(false);
	}
}
