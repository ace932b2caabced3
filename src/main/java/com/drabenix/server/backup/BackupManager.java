package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.replication.AbstractReplicationResourceProvider;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

/**
 * The BackupManager provides Backup factory methods. Also, provides
 * the image files for transferring from the publisher.
 *
 *
 */
public class BackupManager {

   /** Singleton instance */
   private final static BackupManager INSTANCE = new BackupManager();

   /** Wildward to get all backup images files */
   private final static String STAR = "*.*";

   /** Fixed-length suffix of backup image file names */
   private final static String BACKUP_EXTENSION = "XXXX.TLT";

   /**
    * Returns the instance of the class (for singleton)
    *
    * @return BackupManager the instance of the class
    */
   public static BackupManager getInstance() {
      // Created eagerly. The synchronized methods all lock this one instance, so they run one at a
      // time across every caller.
      return INSTANCE;
   }

   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @return a new initialized TLSBackup object
    * @throws TLException
    */
   public TLSBackup create(final QueryRuntime qr) throws TLException {
      // Uses DocumentId.NO_ID with the fixed backup name "backup".
      return create(qr, DocumentId.NO_ID, "backup");
   }

   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @param entryId
    *           id of the entry to backup
    * @param backupName
    *           name of the backup to create
    * @return a new initialized TLSBackup object
    * @throws TLException
    */
   public synchronized TLSBackup create(
      final QueryRuntime qr, final Id entryId, final String backupName)
                               throws TLException {
      // Unsynchronized overloads delegate here, so every TLSBackup creation through this class is
      // serialized.
      return new TLSBackup(qr, entryId, backupName);
   }

   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @param backupName
    *           name of the backup to create
    * @return a new initialized TLSBackup object
    * @throws TLException
    */
   public TLSBackup create(final QueryRuntime qr, final String backupName)
                            throws TLException {
      // The caller's backupName is passed as the entry name, and "backup" becomes the backup name.
      return create(qr, backupName, "backup");
   }

   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @param entryName
    *           name of the entry to backup
    * @param backupName
    *           name of the backup to create
    * @return a new initialized TLSBackup object
    * @throws TLException
    */
   public synchronized TLSBackup create(
      final QueryRuntime qr, final String entryName, final String backupName)
                      throws TLException {
      return new TLSBackup(qr, entryName, backupName);
   }

   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @param entryId
    *           id of the entry to backup
    * @param metaName
    *           name of the meta element or id to backup
    * @param recurse
    *           operate recursively (applicable for childName only)
    * @param isInc
    *           type of the path
    * @return a new initialized TLSBackup object
    * @throws BackupLoadException
    */
   public synchronized TLSBackup create(
                              final QueryRuntime qr, final Id entryId,
                              final String metaName, final boolean recurse,
                              final boolean isInc)
                           throws BackupLoadException {
      // A null entryXmlReference means no entry XML is supplied.
      return create (qr, entryId, metaName, recurse, isInc, null);
   }
   
   /**
    * Factory method for creating a {@link TLSBackup} object.
    *
    * @param qr
    *           query runtime
    * @param entryId
    *           id of the entry to backup
    * @param metaName
    *           name of the meta element or id to backup
    * @param recurse
    *           operate recursively (applicable for childName only)
    * @param isInc
    *           type of the path
    * @param entryXmlReference XML reference containing entry data for entries
    * were the MetaMap has not been fully created
    * @return a new initialized TLSBackup object
    * @throws BackupLoadException
    */
   public synchronized TLSBackup create(
                              final QueryRuntime qr, final Id entryId,
                              final String metaName, final boolean recurse,
                              final boolean isInc, 
                              final String entryXmlReference)
                           throws BackupLoadException {
      return new TLSBackup(qr, entryId, metaName, recurse, isInc,
                              entryXmlReference);
   }

   /**
    * Provides all backup image files that match the given image file name.
    * @param qr
    *            query runtime
    * @param resourceProvider
    *            image file name provider
    * @param fileName
    *            image file name
    * @throws TLException
    */
   public synchronized void processResourceProvider(
      final QueryRuntime qr, final AbstractReplicationResourceProvider resourceProvider,
             final CharArrayReference fileName) throws TLException {
      try {
         // Precondition: the name must be at least as long as BACKUP_EXTENSION (8 chars). The
         // assert runs only with -ea and allows shorter names, which give subSequence a negative
         // end.
         assert (fileName.length() > 0);

         // replace the fixed-length suffix with a wildcard
         UnsyncStringBuffer   buffer = new UnsyncStringBuffer();
         // Only the suffix length matters, not its content. Example: "nightly_F001.TLT" (16 chars)
         // keeps "nightly_" and becomes "nightly_*.*".
         buffer.append(fileName.subSequence(
                           0, fileName.length() - BACKUP_EXTENSION.length()));
         buffer.append(STAR);
         // The provider receives the wildcard pattern, not the original name.
         resourceProvider.provide(qr, buffer);
      } catch (TLException textendedLinkException) {
         // Only TLException is logged. It is rethrown unchanged, and other exceptions pass through
         // unlogged.
         TraceLogMessage.error("Failed to provide the current backup image for subscriber "
               + "machine.", textendedLinkException);
         throw textendedLinkException;
      }
   }
}
