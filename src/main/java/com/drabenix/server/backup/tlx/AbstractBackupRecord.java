/*
 * Holds the attribute map behind the backup, device and task records. The constructor stores the
 * entry id, container name and location, creates an empty map and then calls the subclass's
 * buildRecord. getRecordStructure returns that same live map to setters and to BackupRecordWriter.
 */
package com.drabenix.server.backup.tlx;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.IntObjectMap;

public abstract class AbstractBackupRecord implements BackupRecord {
  /**
   * Separator placed between the values of a multi-valued attribute, as TLTasksRecord does when it
   * joins days of the week.
   */
  protected static final String TL_VALUE_MARK = "\ufdfd";
  private IntObjectMap        m_recordStruct;
  private String              m_backupLocation;
  private String              m_collectionDataLevelName;
  private InternalEntryId     m_internalEntryId;

  protected AbstractBackupRecord(InternalEntryId internalEntryId,
                                 String collectionName, String backupLocation) {
    m_internalEntryId         = internalEntryId;
    m_collectionDataLevelName = collectionName;
    m_backupLocation          = backupLocation;
    m_recordStruct            = new IntObjectMap();
    // buildRecord runs before the subclass's own constructor body, so it may use only the three
    // fields assigned above, and later puts from the subclass constructor overwrite its defaults.
    buildRecord();
  }

  protected abstract void buildRecord();

  public IntObjectMap getRecordStructure() {
    return m_recordStruct;
  }

  public String getBackupLocation() {
    return m_backupLocation;
  }

  public String getContainer() {
    return m_collectionDataLevelName;
  }

  public InternalEntryId getInternalEntryId() {
    return m_internalEntryId;
  }
}
