package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.notification.backup.BackupNotifiedContext;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.List;

/**
 * Interface for backup restore functions on the local server.
 *
 *
 */
public interface BackupRestore {

   /**
    * Runs a backup
    * @param qr Query Runtime
    * @param remoteBackupFlag true when backup has been created remotely using
    *                         XMLCLient
    * @return true if success
    * @throws TLException On run error
    */
   boolean runServerBackup(
                     QueryRuntime qr, boolean remoteBackupFlag)
   throws TLException;

   /**
    * Lists the backup tasks
    * @param qr Query runtime
    * @param backupName Name of backup
    * @return backup entries (May contain more than one if name contains wildwards)
    * @throws TLException On error
    */
   public InputSequence listServerBackup(
      QueryRuntime qr, String backupName)
                  throws TLException;

   /**
    * Alters a backup task
    * @param qr Query runtime
    * @param backupName Name of current backup
    * @param newBackupName New backup nane
    * @param pathAliasName New pathAlias name
    * @param backupDescription New backup description
    * @param changeStatus New status to be applied
    * @return true if backup altered
    * @throws TLException
    */
   public boolean alterServerBackup(
                       QueryRuntime qr,
                       String backupName,
                       String newBackupName,
                       String pathAliasName,
                       String backupDescription,
                       boolean changeStatus)
                           throws TLException;

   /**
    * Lists the backup status
    * @param qr Query runtime
    * @return backup entries
    * @throws TLException On error
    */
   public InputSequence listServerBackupStatus (
                         QueryRuntime qr)
                     throws TLException;

   /**
    * Creates a backup the local server.
    * @param qr Query runtime
    * @param entryName Names of the entries to backup
    * @param backupName Name of the backup to create
    * @param metaName Backup type
    * @param force Force the backup even if the backup already exists
    * @param optimized optimized or non-optimized backup
    * @throws TLException On read-write error
    */
   public void backup(
                     final QueryRuntime qr,
                     final List<String> entryName,
                     final String backupName,
                     final BackupType metaName,
                     final boolean force,
                     final boolean optimized)
                        throws TLException;

   /**
    * Restores the local server.
    * @param qr Query runtime
    * @param backupName File name of the backup
    * @param onError Typically nest command value. Can be abort or entry
    * @param meta Meta element to restore.  Null if no meta elements restored.
    * @param isReplace Replace or insert entry on top level
    * @return List of Children Ids if replace or insert entry flag is true
    * @throws TLException On restore error
    */
   List<String> restore(
                  final QueryRuntime qr,
                  final String backupName,
                  final String onError,
                  final List<String> meta,
                  final boolean isReplace)
                     throws TLException;

   /**
    * Describes the backup
    * @param qr Query runtime
    * @param os Output sequence
    * @param backupName File name of the backup
    * @param showIds true if ShowId flag set
    * @throws TLException On describe error
    */
   void describe(
                  final QueryRuntime qr,
                  final OutputSequence os,
                  final String backupName,
                  final boolean showIds)
                     throws TLException;

   /**
    * Verifies the backup
    * @param backupName File name of the backup
    * @param pathAlias Path alias of the backup
    * @return true if backup is valid
    * @throws TLException On verify error
    */
   boolean verify(
                        final String backupName,
                        final String pathAlias)
                           throws TLException;

   /**
    * To update backup logs after backup is completed on destination machine, on
    * receiving the notification from source machine.
    * @param qr
    *           QueryRuntime
    * @param backupNotifiedContext
    *           BackupNotifiedContext
    * @throws TLException
    *            On backup update error
    */
   void updateLogsOnCompleteNotification(QueryRuntime qr,
      BackupNotifiedContext backupNotifiedContext) throws TLException;

   /**
    * To reset the backup logs on destination machine before recovery starts.
    * @param qr QueryRuntime object.
    * @throws TLException On failure to reset
    */
   void resetLogs(QueryRuntime qr) throws TLException;
}
