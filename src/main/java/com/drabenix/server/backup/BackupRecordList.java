package com.drabenix.server.backup;

import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.dataobjects.types.BackupTypes;

import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.types.Time;

/**
 * Class to manage Backup Records
 *
 *
 */
public class BackupRecordList {
   
   /** Backup records by external resource file name */
   private final Map backupRecordMap;
   
   /** Start time */
   private final Time startTime;
   
   /** Path Alias String */
   private final String pathAliasString;
   
   /** Backup Name String */
   private final String backupdNameString;
   
   /**
    * Every record created by this list shares this start time, backup name and path alias.
    */
   public BackupRecordList(final Time startTime,
         final String backupName,
         final String path) {
      this.startTime = startTime;
      this.pathAliasString =path;
      this.backupdNameString = backupName;
      // Raw, unsynchronized map from external resource file name to Backup.
      backupRecordMap = new HashMap();
   }
   
   /**
    * Creates a Backup record
    * @param externalResFileName External resource file name
    * @param backupType Backup type
    * @return Backup record
    * @throws BackupErrorException On backup record create error
    */
   public Backup createBackupRecord (final String externalResFileName,
                                     final BackupTypes backupType)
                       throws BackupErrorException {
      // Each new Backup draws a fresh tag. Calling this again for an existing name replaces the
      // stored record with a new one carrying a new tag.
      Backup backupRecord =
         new Backup(externalResFileName,
                     new BackupData(backupType, startTime,
                                     backupdNameString, pathAliasString));
      backupRecordMap.put(externalResFileName, backupRecord);
      return backupRecord;
   }
   
   /**
    * Does backup record exist in list
    * @param externalResFileName External resource file name
    * @return true if the backup record exists
    */
   public boolean doesBackupRecordExist (final String externalResFileName) {
      final Object backupRecord = backupRecordMap.get(externalResFileName);
      // Only non-null Backups are stored, so a null value means the name was never added.
      return (backupRecord != null);
   }
   
   /**
    * Get backup record
    * @param externalResFileName External resource file name
    * @return Backup record
    */
   public Backup getBackupRecord (final String externalResFileName) {
      return (Backup)backupRecordMap.get(externalResFileName);
   }
   
   /**
    * Gets or adds a record
    * @param externalResFileName External resource file name
    * @param backupType Backup type
    * @return Backup Record
    * @throws BackupErrorException On error
    */
   public Backup getOrAddBackupRecord (final String externalResFileName,
                                       final BackupTypes backupType)
                                          throws BackupErrorException {
      Backup   backupRecord = null;
      // When the record exists, backupType is ignored and the first type registered for that name
      // is kept. The check and the insert are separate map calls, not one atomic step.
      if (doesBackupRecordExist(externalResFileName)) {
         backupRecord = getBackupRecord(externalResFileName);
      } else {
         backupRecord = createBackupRecord(externalResFileName, backupType);
      }
      return backupRecord;
   }
}
