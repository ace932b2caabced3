package com.drabenix.server.backup.tlx;

/**
 * Constants used for backup records attributes.
 */
public interface BackupConstants {

  // Backup internal integer attribute identifiers to be used as keys when adding
  // backup entry in the backup scratch file.
  static final int VERSION = 1;
  /**
   * Ids are both keys in the record structure and positions in the written dynamic field, so
   * changing one moves where its value is stored.
   */
  static final int COMMENT = 2;
  static final int NAME = 3;
  static final int DEVICE_ID = 25;
  static final int TYPE = 26;
  static final int FORMAT = 27;
  static final int ENCRYPTED = 28;
  static final int ENCRIPTED_KEY = 29;
  static final int ERROR_ACTION = 30;
  static final int TRANS_SAFE = 31;
  static final int FILE_CONSISTENCY = 32;
  static final int CATALOG = 33;
  static final int AUTO_THREADING = 34;
  static final int OVERWRITE = 35;
  static final int TAG = 39;
  static final int DECOR_DEVICE_ID = 40;
  static final int BACKUP_LIST = 45;
  static final int DICT_FILE_LIST = 46;
  static final int FILE_LEVEL_LIST = 47;
  static final int NEW_ACCT_LIST = 50;
  static final int NEW_DICT_LIST = 51;
  static final int NEW_DATA_LIST = 52;
  static final int RESTORE_OPTION = 53;
  static final int RESTORE_PATH = 54;
  static final int TABLEID_LIST = 55;
  static final int ITEMID_LIST = 56;
  static final int LIST_ATTR = 57;
  static final int TAPELABELINFO_ATTR = 58;

  // Backup Level
  static final int SERVER_LEVEL = 0;
  static final int DATABASE_LEVEL = 1;
  static final int COLLECTION_LEVEL = 2;
  static final int ALL_LEVELS = 3;

  // Backup internal values
  // The backup internal name attribute value.
  static final String BACKUP_NAME = "backup";
  // The following backup types are supported: F - Full backup, I - Incremental backup.
  static final String[] BACKUP_TYPE = {"F", "I"};
  // Format type used in backup operations.
  static final String[] BACKUP_FORMAT = {"0", "1"};
  /**
   * TLBackupRecord setters pick these values by array index, so reordering entries changes what is
   * written; an index past the end throws ArrayIndexOutOfBoundsException.
   */
  static final String[] BACKUP_ENCRYPTED = {"0", "1"};
  static final String[] BACKUP_ERROR_ACTION = {"0", "1", "2"};
  static final String[] BACKUP_TRANS_SAFE = {"0", "1"};
  static final String[] BACKUP_CATALOG = {"0", "1"};
  static final String[] BACKUP_AUTO_THREADING = {"0", "1"};
  static final String[] BACKUP_OVERWRITE = {"0", "1", "2"};
  // The default internal value for the list attributes.
  static final String EMPTY_STRING = "";

  static final String DEFAULT_RESTORE_PATH = "*";
}
