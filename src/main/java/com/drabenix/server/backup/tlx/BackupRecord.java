package com.drabenix.server.backup.tlx;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.IntObjectMap;

/**
 * Base type for all backup records to be maintained in the backup list.
 */

public interface BackupRecord
{
    public String getBackupLocation();
    /**
     * Maps attribute ids to values; a writer turns each listed value into a string.
     */
    public IntObjectMap getRecordStructure();
    public String getContainer();
    public InternalEntryId getInternalEntryId();
}
