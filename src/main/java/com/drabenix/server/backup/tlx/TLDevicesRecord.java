/*
 * Builds the attribute map for one devices-list entry, keyed by DevicesConstants ids. buildRecord
 * runs from the superclass constructor and sets the fixed state, capacity, class, type and option
 * codes, the server name, and the backup location as the full path. The constructor body then adds
 * a description that contains that location.
 */
package com.drabenix.server.backup.tlx;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXServer;

/**
 * Create a device record for the devices list.
 */
public class TLDevicesRecord extends AbstractBackupRecord implements DevicesConstants
{
    private static final int ACTIVE_STATE = 0;
    private static final int UNLIMITED_CAPACITY = 0;
    private static final int STREAM_CLASS = 0;
    /**
     * These are indexes into the DevicesConstants tables: 0 selects "A", "M" and "1", and 3
     * selects "P" from DEV_TYPE.
     */
    private static final int PSEUDO_TYPE = 3;
    private static final int DIRECT_ACCESS = 0;

    public TLDevicesRecord(InternalEntryId internalEntryId,
                           String collectionLevelName,
                           String backupLocation)
    {
        super(internalEntryId, collectionLevelName, backupLocation);
        setDescription("Device location = " + backupLocation);
    }

    protected void buildRecord()
    {
        setServer();
        setState(ACTIVE_STATE);
        setCapacity(UNLIMITED_CAPACITY);
        setClass(STREAM_CLASS);
        setType(PSEUDO_TYPE);
        setOption(DIRECT_ACCESS);
        // getBackupLocation already holds the constructor argument here, because
        // AbstractBackupRecord assigns it before calling buildRecord.
        setHostname(getBackupLocation());
        // BackupRecordWriter skips the empty incremental path, so no field data is written for it.
        setIncrementalPath(BackupConstants.EMPTY_STRING);
    }

    protected void setServer()
    {
        getRecordStructure().put(SERVER,  TLXServer.getInstance().getTLXServerName());
    }

    protected void setState(int stateType)
        {
            getRecordStructure().put(STATE,  DEV_STATES[stateType]);
    }

    protected void setDescription(String description)
    {
        getRecordStructure().put(DESCRIPTION,  description);
    }

    protected void setCapacity(int unlimitedCapacity)
    {
        // The capacity is stored as text, so 0 becomes "0".
        getRecordStructure().put(CAPACITY,  String.valueOf(unlimitedCapacity));
    }

    protected void setClass(int classType)
    {
        getRecordStructure().put(CLASS,  DEV_CLASS[classType]);
    }

    protected void setType(int typePstdo)
    {
        getRecordStructure().put(TYPE,  DEV_TYPE[typePstdo]);
    }

    protected void setOption(int directAccess)
    {
        getRecordStructure().put(OPTION,  DEV_OPTIONS[directAccess]);
    }

    protected void setHostname(String host)
    {
        getRecordStructure().put(FULL_BACKUP_PATH,  host);
    }

    protected void setIncrementalPath(String backupLocation)
    {
        getRecordStructure().put(INC_BACKUP_PATH,  backupLocation);
    }
}
