package com.drabenix.server.backup;

import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;

import java.io.File;

import org.exolab.castor.types.Time;

/**
 * Data for a backup entry.
 *
 *
 */
public class BackupData {

   /** Backup Type */
   private final BackupTypes m_backupTypes;

   /** Start Time */
   private final Time m_startTime;

   /** PathAlias string */
   private final String m_pathAliasString;

   /** Backup name string */
   private final String m_backupNameString;

   /** Full backup file path */
   private String m_fullBackupFilePath;

   /** Incremental backup file path */
   private String m_incBackupFilePath;

   /** Code for full backup */
   public static final String FULL_BACKUP_CODE = "F";

   /** Code for incremental backup */
   public static final String INCERMENTAL_BACKUP_CODE = "I";

   /**
    * Instantiates an instance of BackupData class.
    * @param type Backup Type
    * @param startTime Start Time
    * @param name Name
    * @param path Pathlias String
    */
   public BackupData(final BackupTypes type, final Time startTime,
                     final String name, final String path) {
      m_backupTypes = type;
      m_startTime = startTime;
      m_backupNameString = name;
      m_pathAliasString = path;
      // Both paths start null, so getBackupPathAndFile resolves the path from the alias.
      m_fullBackupFilePath = null;
      m_incBackupFilePath = null;
   }

   /**
    * Instantiates an instance of BackupData class.
    * @param type Backup Type
    * @param startTime Start Time
    * @param name Name
    * @param pathAndFile path and file string
    * @param incResourceName incremental resource name
    */
   public BackupData(final BackupTypes type, final Time startTime,
                     final String name, final String pathAndFile,
                     final String incResourceName) {
      // The alias is null here, so this instance relies on the given paths and getPathAlias
      // returns null. If pathAndFile is also null, getBackupPathAndFile falls back to resolving
      // the null alias string.
      this(type, startTime, name, null);
      m_fullBackupFilePath = pathAndFile;
      m_incBackupFilePath = incResourceName;
   }

   /**
    * Returns the Backup Type
    * @return backupType Backup type
    */
   public BackupTypes getBackupType() {
      return m_backupTypes;
   }

   /**
    * Returns the Backup Type code
    * @return backup type code
    */
   public String getBackupTypeCode () {
      // EXCLUDE counts as a full backup. Every other type, including null, maps to the incremental
      // code.
      return ((m_backupTypes == BackupTypes.EXCLUDE)
                || (m_backupTypes == BackupTypes.FULL))
                 ? FULL_BACKUP_CODE : INCERMENTAL_BACKUP_CODE;
   }

   /**
    * Returns the full backup pathAndFile string
    * @return backup file string
    * @throws BackupErrorException On error building file name
    * from backup
    */
   public String getBackupPathAndFile() throws BackupErrorException {
      // A path given at construction wins. Otherwise the path is rebuilt from the alias on every
      // call and not cached.
      if (m_fullBackupFilePath != null) {
         return m_fullBackupFilePath;
      }

      try {
         PathAliasInstanceFactory   factory =
                                    PathAliasInstanceFactory.getInstance();
         PathAliasNameInstanceFactory   pathAliasNameFactory =
                                        PathAliasNameInstanceFactory.
                                                   getInstance();

         PathAlias   pathAlias =
                     factory.getPathAlias(
                                 pathAliasNameFactory.getName(
                                           m_pathAliasString));
         // Example: alias path "/bk" and name "nightly" give "/bk/nightly.TLT" where the separator
         // is "/".
         return pathAlias.getPath() + File.separator + m_backupNameString
                + ".TLT";
      } catch (Exception e) {
         // Any failure during the lookup, runtime ones included, is wrapped, and the alias string
         // is attached to the message arguments.
         BackupErrorException   bux = new BackupErrorException(e);
         bux.setArguments("failed from give pathalias name: "
                           + m_pathAliasString);
         throw bux;
      }
   }

   /**
    * Returns the incremental pathAndFile string
    * @return backup file string
    * @throws BackupErrorException On backup error
    */
   public String getIncrementalBackupPathAndFile() throws BackupErrorException {
      // Never derived. This is null unless the five-argument constructor supplied it.
      return m_incBackupFilePath;
   }

   /**
    * Returns the name of tha backup
    * @return backupName Backup name
    */
   public String getName () {
      return m_backupNameString;
   }

   /**
    * Returns the PathAlias of the backup
    * @return pathAlias backup pathAlias
    */
   public String getPathAlias () {
      return m_pathAliasString;
   }
}
