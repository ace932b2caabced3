/*
 * Fills the attribute map of one backup-list entry, keyed by BackupConstants ids, with the coded
 * options stored as strings. buildRecord runs from the superclass constructor and sets the fixed
 * defaults and empty lists. The constructor body then adds the comment, type, device id and
 * timestamp tag. The public list setters can still overwrite entries afterwards, and
 * BackupRecordWriter reads the map only when insert is called.
 */
package com.drabenix.server.backup.tlx;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;

/**
 * Create a backup record for the backup list.
 */
public class TLBackupRecord extends AbstractBackupRecord implements BackupConstants
{
    /**
     * The option values below are indexes into the BackupConstants tables, except BACKUP_VERSION,
     * which is stored as its decimal text "2".
     */
    private static final int BACKUP_VERSION = 2;
    private static final int FSI_FORMAT = 0;
    private static final int STOP_ON_ACTION = 0;
    private static final int NO_TRANSACTION_SAFE = 0;
    private static final int NO_CATALOG_BUILT = 0;
    private static final int NO_AUTO_THREADING = 0;
    private static final int OVERLAY_RESTORE = 1;
    private static final int OVERWRITE_RESTORE = 2;

    public TLBackupRecord(InternalEntryId internalEntryId,
                          String collectionLevelName,
                          String backupLocation,
                          String backupType,
                          Id deviceId,
                          long timestamp)
    {
        super(internalEntryId, collectionLevelName, backupLocation);
        // deviceId must be non-null, because getId is called both here and below.
        String comment = "A backup record whose type is: " + backupType
                      + " and the associated device id is: " + deviceId.getId();
        setComment(comment);
        getRecordStructure().put(TYPE, backupType);
        getRecordStructure().put(DEVICE_ID, deviceId.getId());
        // The timestamp is stored as decimal text, so 42 becomes "42".
        getRecordStructure().put(TAG, String.valueOf(timestamp));
    }

    protected void buildRecord()
    {
        setVersion(BACKUP_VERSION);
        setFormat(FSI_FORMAT);
        setName(BACKUP_NAME);
        setErrorAction(STOP_ON_ACTION);
        setTransactionSafe(NO_TRANSACTION_SAFE);
        setCatalogOption(NO_CATALOG_BUILT);
        setAutoThreading(NO_AUTO_THREADING);
        setOverwriteOption(OVERWRITE_RESTORE);
        // Empty strings are placeholders: BackupRecordWriter writes no field data for an empty
        // value, so the stored field keeps its default until a public setter supplies a list.
        setDatabaseBackupList(EMPTY_STRING);
        setCollectionBackupList(EMPTY_STRING);
        setDocumentBackupListReference(EMPTY_STRING);
        setDocumentBackupList(EMPTY_STRING);
        setRestorePath(EMPTY_STRING);
        setNewAcctList(EMPTY_STRING);
        setNewFileList(EMPTY_STRING);
        setTapeLabelInfo(EMPTY_STRING);
        setTableIdList(EMPTY_STRING);
    }

    protected void setVersion(int vn)
    {
        getRecordStructure().put(VERSION, String.valueOf(vn));
    }

    protected void setComment(String comment)
    {
        getRecordStructure().put(COMMENT, comment);
    }

    protected void setName(String attrName)
    {
        getRecordStructure().put(NAME, attrName);
    }

    protected void setFormat(int format)
    {
        // Indexes the table, so format 0 stores "0" and an index outside 0-1 throws
        // ArrayIndexOutOfBoundsException; the other option setters work the same way against their
        // own tables, with 0-2 allowed for error action and overwrite.
        getRecordStructure().put(FORMAT, BACKUP_FORMAT[format]);
    }

    protected void setErrorAction(int errorAction)
    {
        getRecordStructure().put(ERROR_ACTION, BACKUP_ERROR_ACTION[errorAction]);
    }

    protected void setTransactionSafe(int safe)
    {
        getRecordStructure().put(TRANS_SAFE, BACKUP_TRANS_SAFE[safe]);
    }

    protected void setCatalogOption(int catalog)
    {
        getRecordStructure().put(CATALOG, BACKUP_CATALOG[catalog]);
    }

    protected void setAutoThreading(int autoThreadingOp)
    {
        getRecordStructure().put(AUTO_THREADING, BACKUP_AUTO_THREADING[autoThreadingOp]);
    }

    protected void setOverwriteOption(int overwriteOp)
    {
        getRecordStructure().put(OVERWRITE, BACKUP_OVERWRITE[overwriteOp]);
    }

    public void setDatabaseBackupList(String acctNameList)
    {
        getRecordStructure().put(BACKUP_LIST, acctNameList);
    }

    public void setCollectionBackupList(String collectionNameList)
    {
        // The same list is written under both the file-level key and the dictionary-file key.
        getRecordStructure().put(FILE_LEVEL_LIST, collectionNameList);
        getRecordStructure().put(DICT_FILE_LIST, collectionNameList);
    }

    public void setDocumentBackupListReference(String oldInternalEntryIdList)
    {
        getRecordStructure().put(LIST_ATTR, oldInternalEntryIdList);
    }

    public void setDocumentBackupList(String internalEntryIdList)
    {
        getRecordStructure().put(ITEMID_LIST, internalEntryIdList);
    }

    public void setRestorePath(String path)
    {
        getRecordStructure().put(RESTORE_PATH, path);
    }

    private void setNewAcctList(String acctNameList)
    {
        getRecordStructure().put(NEW_ACCT_LIST, acctNameList);
    }

    private void setNewFileList(String fileNameList)
    {
        // As with the collection lists, one value fills two keys, NEW_DICT_LIST and NEW_DATA_LIST.
        getRecordStructure().put(NEW_DICT_LIST, fileNameList);
        getRecordStructure().put(NEW_DATA_LIST, fileNameList);
    }

    private void setTableIdList(String tidList)
    {
        getRecordStructure().put(TABLEID_LIST, tidList);
    }

    public void setTapeLabelInfo(String tapeLabelInfo)
    {
        getRecordStructure().put(TAPELABELINFO_ATTR, tapeLabelInfo);
    }
}
