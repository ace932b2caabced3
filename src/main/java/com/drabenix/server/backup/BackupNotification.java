package com.drabenix.server.backup;

/**
 * Notification for a backup operation.
 *
 *
 */
public class BackupNotification extends BackupRestoreNotification {

   /**
    * Constructor
    * @param fileName backup file name
    */
   public BackupNotification(String fileName) {
      // Every backup notification passes the fixed "S" and -1L; only the file name varies.
      super(fileName, "S", -1L);
   }
}
