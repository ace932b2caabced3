package com.drabenix.server.backup.tlx;

import com.drabenix.error.TLException;

/**
 * This will be implemented by the objects to manage the backup records in the list
 * at database "backup" scratch file.
 */

public interface BackupOperation
{
    /**
     * Writes one record per call.
     */
    public void insert(BackupRecord record) throws TLException;
}
