/*
 * Runs a backup: saves a metadata document listing what to back up, creates the backup device
 * through BackupManager, writes a start log entry and runs the device. execute opens a transaction
 * only in sync mode, calls initialize, and for a level 0 (server) backup replaces the entry ids
 * with one per database before preProcess validates and saves them. In sync mode it then leaves
 * the transaction, blocks on the completion notification, deletes the metadata and throws if the
 * newest log entry is cancelled. In non-sync mode the notification keeps this provider, and
 * postProcess deletes the metadata in its own transaction. writeServerMetaData saves server-level
 * metadata without running a backup.
 */
package com.drabenix.server.backup.metadata;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupCancelledException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.BackupNotification;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.BackupLogType;
import com.drabenix.server.dataobjects.types.BackupLevel;
import com.drabenix.server.dataobjects.types.BackupRunType;
import com.drabenix.server.dataobjects.types.BackupStatus;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.notification.backup.BackupStatusNotification;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Backup META data provider class.
 *
 */
public class BackupMetaDataProvider extends MetaDataProvider {

   /**
    * Picks SCHEDULED or IMMEDIATE as the run type in the log entry.
    */
   private boolean m_isScheduledRun;
   /**
    * Created and registered in execute; in sync mode execute waits on it.
    */
   private BackupNotification m_backupNotification;

   /**
    * The superclass is always set to backing up and never copying; the metadata report is
    * addressed in the backup collection, and the internal entry id list starts empty.
    */
   public BackupMetaDataProvider
                (List<ExternalEntryId> backupCandidates,
                boolean isFullBackup,
                int level,
                String metaDataReportName,
                boolean isScheduledRun,
                boolean isSync,
                String explicitBackupPathAliasName)
                throws TLException {
        super(backupCandidates,
                  isFullBackup,
                  level,
                  true, // isBackingUp
                  false, // isCopying
                  explicitBackupPathAliasName);
      m_backupDocumentId = new DocumentId(CollectionId.BACKUP_COLLECTION, metaDataReportName);
      m_internalEntryIds = new ArrayList<>();
      m_isScheduledRun = isScheduledRun;
      m_isSync = isSync;
   } 


   protected void initialize(QueryRuntime runtimeState) throws TLException {
      setMetaDataDocumentId(runtimeState);
   }

   /**
    * The backup is reopened by its document id. With no log entries the method returns normally;
    * it throws only when the last entry's status type equals CANCELLED.
    */
   private void checkStatus(QueryRuntime runtimeState) throws TLException {
        // Get status of this backup
        TLSBackup backup = BackupManager.getInstance().create(
            runtimeState, m_backupDocumentId.getId(), m_explicitBackupPathaliasName);
        // backup contains all logs, only need the last one
        BackupLogType[] backupLog = backup.getBackupLog();
        if (backupLog.length > 0) {
            BackupLogType log = backupLog[backupLog.length - 1];
            if (log.getStatus().getType() == BackupStatus.CANCELLED.getType()) {
                throw new BackupCancelledException();
            }
        }
   }

   /**
    * Returns true whenever it does not throw; a cancelled sync backup ends in a
    * BackupCancelledException.
    */
   public boolean execute(QueryRuntime runtimeState) throws TLException {
        try {
            // The finally block ends this transaction in sync mode even when creating or running
            // the device throws.
            if (m_isSync) {
                this.beginTransaction();
            }
            initialize(runtimeState);

            TLSBackup backupDevice = BackupManager.getInstance().create(runtimeState, m_backupDocumentId, m_backupMetaDocumentId.getId(), m_isBackingUp, m_isFull, m_explicitBackupPathaliasName);

            if (m_backupLevel == 0) {
               createDatabaseURIsforServerBackup(runtimeState);
            }
            preProcess(runtimeState);

            //put metadata id and product version as comment in front of backup xml
            Id tempId = m_backupMetaDocumentId;
            String comment;
            // Example: id "m1" and version "v" give "%%%m1%%%", the U+FDFD character, then "v".
            comment = "%%%" + m_backupMetaDocumentId.getId() + "%%%";
            CharArrayReference reference = ServerRuntime.getInstance().getOption(XQueryOptions.PRODUCT_VERSION);
            comment += '\uFDFD' + reference.toString();

            // For a server backup the device receives null for both the metadata id and the
            // internal entry ids.
            if (m_backupLevel == 0) {
               tempId = null;
               m_internalEntryIds = null;
            }

            //register notification for notification when done
            m_backupNotification = new BackupNotification(backupDevice.getName());
            // Registered before the log is written and the device runs, so it exists before any
            // completion can be reported.
            BackupStatusNotification.registerNotification(m_backupNotification);
            //set metadata for nosync
            if (!m_isSync) {
               // A non-sync execute returns without waiting, so the metadata is kept on the
               // notification.
               m_backupNotification.setMetaData(this);
            }

            createBackupLog(backupDevice);
            backupDevice.run(m_internalEntryIds, tempId, comment);

        }
        finally {
           if (m_isSync){
               this.endTransaction();
            }
        }// end finally

        // delete Metadata when done(will block until notification is received)
        if (m_isSync) {
            // The wait happens after endTransaction, outside the transaction; the metadata is
            // deleted before checkStatus can throw for a cancelled run.
            m_backupNotification.waitForNotification();
            delete(runtimeState);
            checkStatus(runtimeState);
        }
        return true;
   }

   /**
    * A failed delete is logged and recorded in m_errorOccurred instead of thrown; a failed commit
    * is logged as fatal and ignored.
    */
   public void postProcess(QueryRuntime runtimeState) {

      m_errorOccurred = false;
      try{
         this.beginTransaction();
         delete(runtimeState);
      }
      catch (TLException tlxe){
         m_errorOccurred=true;
         TraceLogMessage.error("RestoreMetaDataProvider run failed ", tlxe);
      }
      finally {
         try {
            this.endTransaction();
         }
         catch (TLException tlxe) {
            // could not commit, show fatal and carry on
            TraceLogMessage.fatal(tlxe);
         }
      }
   }


   /**
    * Validation runs first, so invalid candidates throw before anything is saved.
    */
   protected void preProcess(QueryRuntime runtimeState) throws TLException {

      validateBackupCandidates();

      save(runtimeState);
   }

    /**
     * Saves server-level metadata, one empty entry per database, without creating a device or
     * running a backup.
     */
    public void writeServerMetaData(QueryRuntime runtimeState ) throws TLException {
      initialize(runtimeState);
      writeMetaData(runtimeState);
    }


    private void writeMetaData(QueryRuntime runtimeState) throws TLException{
        //create external entryid's for all databases on server(without data yet)
         createDatabaseURIsforServerBackup(runtimeState);
         //save the metadata
         preProcess(runtimeState);
    }


   /**
    * Replaces m_externalUris with one ExternalEntryId per database name from getDatabases, in the
    * same order.
    */
   private void createDatabaseURIsforServerBackup(QueryRuntime runtimeState) throws TLException {
      List databaseNameList = getDatabases(runtimeState);
      List uris = new ArrayList(databaseNameList.size());
      Iterator iterator = databaseNameList.iterator();
      while (iterator.hasNext()) {
         //create empty ExternalEntryIds without data
         ExternalEntryId externalEntryId = new ExternalEntryId(runtimeState, (String)iterator.next());
         uris.add(externalEntryId);
      }//end while more  database URIs
      m_externalUris = uris;
   }

   private void createBackupLog(TLSBackup backup) throws TLException {
        BackupLogType log = new BackupLogType();
        // Base path is the Backup/Path property, the platform file separator, then the device
        // name.
        log.setBase(TLXServer.getTLXProperty("Backup", "Path") + File.separator + backup.getName());
        log.setType(m_isScheduledRun ? BackupRunType.SCHEDULED : BackupRunType.IMMEDIATE);
        log.setBackupType(m_isFull ? BackupType.FULL : BackupType.INCREMENTAL);
        String uris[] = new String[m_externalUris.size()];
        int i = 0;
        // The loop body is empty: the update part stores each entry id's string into the next slot
        // of uris.
        for (Iterator uriIter = m_externalUris.iterator(); uriIter.hasNext(); uris[i++] =
                                                                                  ((ExternalEntryId) uriIter.next()).toString())
            ;
        log.setUri(uris);
        Calendar calendar = Calendar.getInstance();
        log.setStart(calendar.getTime());
        log.setStatus(BackupStatus.ACTIVE);
        log.setHostname(Server.getInstance().getDatabaseEngine().getServerName());
        // Level 0 is logged as SERVER; any other level is logged as ALL.
        if (m_backupLevel == 0) {
            log.setLevel(BackupLevel.SERVER);
        }
        else {
            log.setLevel(BackupLevel.ALL);
        }
        // The log is added to the device first, then write stores the device.
        backup.addLog(log);
        backup.write();
    }

}
