package com.drabenix.server.backup;

/**
 * Facade that maps the creational aspect of the BackupRestoreImpl class.
 *
 *
 */
public class BackupRestoreFactory {

   /** The object creational class is singleton */
   private final static BackupRestoreFactory INSTANCE =
      new BackupRestoreFactory();

   /**
    * Returns the singleton instance of this factory.
    *
    * @return the BackupRestoreFactory instance
    */
   public static BackupRestoreFactory getInstance() {
      return INSTANCE;
   }

   /**
    * Creates a {@link BackupRestore}, which is essentially an interface for
    * backup and restore related operations that can be performed on the
    * server.
    *
    * @return backup restore object
    */
   public BackupRestore create() {
      // Passes null as backupInitialLevel. Each call returns a new BackupRestoreImpl, and the
      // factory itself holds no state.
      return new BackupRestoreImpl(null);
   }

   /**
    * Creates a {@link BackupRestore}, which is essentially an interface for
    * backup and restore related operations that can be performed on the
    * server.
    *
    * @return backup restore object
    */
   public BackupRestore create(String backupInitialLevel) {
      // The level is forwarded unchanged, null included.
      return new BackupRestoreImpl(backupInitialLevel);
   }
}
