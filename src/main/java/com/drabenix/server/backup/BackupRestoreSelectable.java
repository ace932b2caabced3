package com.drabenix.server.backup;

import com.drabenix.error.TLException;

import java.util.List;

/**
 * Backup / restore functions that a product can publish from the server.
 */
public interface BackupRestoreSelectable
{
    /**
     * Backup the specific collections
     * 
     * @param uriList
     *            A list of document/collection paths to back up
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @throws TLException
     */
    public void backupFullCollection(List uriList, String timeStamp) throws TLException;

    /**
     * Backup changes for the specific collections
     * 
     * @param uriList
     *            The collection path to backup
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @throws TLException
     */
    public void backupIncrementalCollection(List uriList, String timeStamp) throws TLException;

    /**
     * Backup the entire database
     * 
     * @param uriList
     *            A list of document/collection paths
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @throws TLException
     */
    public void backupFullDatabase(List uriList, String timeStamp) throws TLException;

    /**
     * Backup changes for the entire database
     * 
     * @param uriList
     *            A list of document/collection paths
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @throws TLException
     */
    public void backupIncrementalDatabase(List uriList, String timeStamp) throws TLException;

    /**
     * Restore a backup device to the specific collection
     * 
     * @param deviceName
     *            Name of the device
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @param uriList
     *            A list of document/collection path to be restored
     * @param replaceExisting
     *            Replace existing document/collection if set to true
     * @throws TLException
     */
    public void restoreCollection(String deviceName, String timeStamp, List uriList, boolean replaceExisting) throws TLException;

    /**
     * Restore a backup device to the entire database
     * 
     * @param deviceName
     *            Name of the device
     * @param timeStamp
     *            An identifier to the minor backup of the full backup
     * @param uriList
     *            A list of document/collection path to be restored
     * @param replaceExisting
     *            Replace existing document/collection if set to true
     * @throws TLException
     */
    public void restoreDatabase(String deviceName, String timeStamp, List uriList, boolean replaceExisting) throws TLException;
}
