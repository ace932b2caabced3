package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.dataobjects.types.BackupTypes;

/**
 * Manages a single backup entry.  Whenever a value is updated then
 * all of the backup data is wrote out to the table.
 *
 *
 */
public class Backup {

   private final TLXBackupTask    m_backupTask;
   private final TLXBackupRecord   m_backupRecord;
   
   /**
    * Constructor.
    * @param name Name of backup
    * @param data Data for backup entry
    * @throws BackupErrorException On backup error
    */
   public Backup (final String name, final BackupData data)
                    throws BackupErrorException {
      // Both objects get the same tag from one call, so the task and the record of this entry
      // always carry a matching tag. Fetching a tag per object would break that pairing.
      long backupTag =
         BackupTagProvider.getInstance().getNextGeneratedBackupTag();
      m_backupTask = new TLXBackupTask(name, data, backupTag);
      m_backupRecord = new TLXBackupRecord(name, data, backupTag);
   }

   /**
    * Sets setActive flag.
    * @param flag Value of setActive flag
    */
   public void setActive (final boolean flag) {
      // Only the task holds the active flag and start time; type and name live only on the record.
      m_backupTask.setActive(flag);
   }
   
   /**
    * Sets the backup type.
    * @param type Backup type
    * @throws BackupErrorException On backup error
    */
   public void setBackupType(final BackupTypes type) throws BackupErrorException {
      m_backupRecord.setBackupType(type);
   }
   
   /**
    * Sets the name.
    * @param name Name
    */
   public void setName(final String name) {
      m_backupRecord.setBackupName(name);
   }
   
   /**
    * Sets he start time.
    * @param startTime Start Time
    */
   public void setStartTime(final long startTime) {
      m_backupTask.setTime(startTime);
   }

   /**
    * Writes out the backup data.
    * @throws TLException On read/write error
    */
   public void write () throws TLException {
      // The task is written before the record. If the task update throws, the record is left
      // unwritten.
      m_backupTask.update();
      m_backupRecord.update();
   }
}
