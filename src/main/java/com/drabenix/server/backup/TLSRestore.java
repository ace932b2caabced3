package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.RestoreInvalidDeviceAccessException;
import com.drabenix.error.server.RestoreInvalidDeviceException;
import com.drabenix.error.server.TapeLoadException;
import com.drabenix.server.backup.device.BackupTape;
import com.drabenix.server.backup.metadata.RestoreMetaDataProvider;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.filters.PipeOutputStream;
import com.drabenix.server.dataobjects.RestoreDescriptor;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.exolab.castor.types.Time;

/**
 * Registers a restore as three linked records (device, backup record, task), all keyed on the
 * backup name plus "_restore". execute() writes these records and clears the tape status file.
 */
public class TLSRestore {

    /**
     * Name of the restore document in the restore collection
     */
    public static final String DEFAULT_RESTORE_DOCUMENT_NAME = "restore";

    /**
     * Full back up path where the backup file exists, this can used by users to
     * update records and also by restore process
     */
    private String m_fullBackupFilePath;
    /**
     * Incremental backup path where the backup file exists, this can used by
     * users to update records and also by restore process
     */
    private String m_incBackupFilePath;
    /**
     * Backup name
     */
    private String m_backupName;
    /**
     * List of restore contexts
     */
    private List<RestoreContext> m_selectedContext;
    /**
     * Backup device
     */
    private TLXBackupDevice m_tlxBackupDevice;
    private TLXBackupTask m_tlxBackupTask;
    private TLXBackupRecord m_tlxBackupRecord;
    /**
     * Backup metadata document id
     */
    protected Id m_backupMetaDocumentId;
    String m_deviceId;

    /**
     * Prepares a restore from the backup paths specified. Executing it will
     * generate a back up record with backup name
     * @param fullBackupPath
     *            backup record full backup path
     * @param incBackupPath
     *            backup record incremental backup path
     * @param backupName
     *            backup record name, derived from the full backup path if
     *            <code>null</code>
     * @param selectedContext
     *            Contextual restore if user want only selected objects to be
     *            restored
     * @throws BackupLoadException
     */
    public TLSRestore(String fullBackupPath, String incBackupPath,
            String backupName, List<RestoreContext> selectedContext)
            throws BackupLoadException {
        try {
            // Every exception raised while resolving paths or the name is rethrown as
            // BackupLoadException, so callers deal with one checked type.
            this.m_fullBackupFilePath = getFilePath(fullBackupPath);
            this.m_incBackupFilePath = getFilePath(incBackupPath);
            // incremental back path should be empty string when creating the
            // back up record to avoid restore devices to be null/empty
            if (this.m_incBackupFilePath == null) {
                this.m_incBackupFilePath = "";
            }
            if (backupName == null) {
                // The name is derived from the resolved full path, not from the raw argument.
                this.m_backupName = getBackupName(this.m_fullBackupFilePath);
            } else {
                this.m_backupName = backupName;
            }
            this.m_selectedContext = selectedContext;
        } catch (Exception exception) {
            throw new BackupLoadException(exception);
        }
    }

    /**
     * Prepares a restore from the backup paths specified. Executing it will
     * generate a back up record with backup name
     * @param fullBackupPath
     *            backup record full backup path
     * @param incBackupPath
     *            backup record incremental backup path
     * @param selectedContext
     *            Contextual restore if user want only selected objects to be
     *            restored
     * @throws BackupLoadException
     */
    public TLSRestore(String fullBackupPath, String incBackupPath,
            List<RestoreContext> selectedContext) throws BackupLoadException {
        this(fullBackupPath, incBackupPath, null, selectedContext);
    }

    /**
     * Performs restore meta data
     * @throws TLException
     */
    public static void restoreMetaData(String fullBackupPath,
            String incBackupPath) throws TLException {
        // With no name and no selected context this is a full restore. The backup record then
        // keeps the metadata document id.
        TLSRestore tlsRestore = new TLSRestore(fullBackupPath, incBackupPath,
                null, null);
        tlsRestore.execute();
    }

    /**
     * Performs restore
     * @throws TLException
     */
    public void execute() throws TLException {
        // Both devices are checked before anything is written, so a bad path leaves no records
        // behind. The device record must exist before the backup record: the record's constructor
        // looks up a device named after its backup data name plus "_device". With the "_restore"
        // name it finds this device and does not create another one.
        checkRestoreDevices();
        // The tape descriptor location is prepared for the same backup name whose status file is
        // cleared next.
        createTapeDirectory();
        // clear the backup tape status file
        clearTapeStatus(m_backupName);
        createDeviceRecord();
        createBackupRecord();
        createTaskRecord();
        // Only the task is written here. The device and backup record were already written inside
        // their create methods.
        m_tlxBackupTask.update();
    }

    /**
     * Returns name of the restore
     * @return restore name
     */
    public String getName() {
        return m_backupName;
    }

    /**
     * Creates backup record for restore, this will do restore of selective
     * backup if selected context is not null
     * @throws TLException
     */
    private void createBackupRecord() throws TLException {
        createMetaDataDocumentId();
        // Device, record and task all use the same "_restore" suffixed name, which keeps them
        // linked.
        BackupData tlsBackupData = new BackupData(BackupTypes.FULL, new Time(0L),
                m_backupName + "_restore",
                m_fullBackupFilePath, m_incBackupFilePath);
        // The id is captured before it may be cleared below. This way the tape label still
        // receives the metadata document id in a selective restore.
        String tapeInfo = m_backupMetaDocumentId.getId();
        // for a selective restore the metadata document id is not passed to
        // the backup record
        if (m_selectedContext != null) {
            m_backupMetaDocumentId = null;
        }
        m_tlxBackupRecord = new TLXBackupRecord(m_backupName
                + "_restore", tlsBackupData,
                0 /* No backup tag for restoration */
                , m_selectedContext,
                m_backupMetaDocumentId, tapeInfo);
        // All updates will be scheduled for backup record
        m_tlxBackupRecord.setBackupName(m_backupName);
        m_tlxBackupRecord.update();
    }

    /**
     * Creates backup task
     * @throws BackupErrorException
     */
    private void createTaskRecord() throws BackupErrorException {
        this.m_tlxBackupTask = new TLXBackupTask(m_backupName
                + "_restore", BackupTypes.FULL,
                m_fullBackupFilePath, 0, false);
        // Action and active flag are queued here and written by the update() at the end of
        // execute().
        m_tlxBackupTask.setAction("R");
        m_tlxBackupTask.setActive(true);
    }

    /**
     * Creates devices
     * @throws TLException
     */
    private void createDeviceRecord() throws TLException {
        String backupNameA = (m_backupName + "_restore");
        // Example: backup name "weekly" gives device id "weekly_restore_device".
        m_deviceId = (backupNameA + "_device");
        m_tlxBackupDevice = new TLXBackupDevice(this.m_fullBackupFilePath,
                m_deviceId);
        // The path is set explicitly because the constructor uses it only when it creates a new
        // device. Without this, an existing device would keep its old paths.
        m_tlxBackupDevice.setPath(this.m_fullBackupFilePath);
        // This is an empty string, never null, when no incremental path was given.
        m_tlxBackupDevice.setPathIncremental(this.m_incBackupFilePath);
        m_tlxBackupDevice.update();
    }

    /**
     * Creates metadata document id from full backup path
     * @throws TLException
     */
    private void createMetaDataDocumentId() throws TLException {
        m_backupMetaDocumentId = new DocumentId(
                CollectionId.BACKUP_METADATA_COLLECTION,
                getMetadataName(m_fullBackupFilePath));
    }

    /**
     * Creates backup tape directory
     * @return true if directory is created otherwise false
     * @throws TapeLoadException
     */
    private boolean createTapeDirectory() throws TapeLoadException {
        BackupTape backupTape = new BackupTape(m_backupName, false);
        return backupTape.makeTapeDescriptorLocation();
    }

    /**
     * Clears backup tape status file
     * @throws TapeLoadException
     */
    private static void clearTapeStatus(String backupName)
            throws TapeLoadException {
        BackupTape backupTape = new BackupTape(backupName, false);
        String tapeStatusFilePath = backupTape.getTapeDescriptorLocation();
        File tapeStatusFile = new File(tapeStatusFilePath);
        if (tapeStatusFile.exists()) {
            try {
                // The boolean result of delete is not used. Only an exception thrown by it becomes
                // TapeLoadException.
                tapeStatusFile.delete();
            } catch (Exception exception) {
                throw new TapeLoadException(exception);
            }
        }
    }

    /**
     * Returns backup name from path
     * @param backupPath
     *            backup record devices path
     * @return backup name
     */
    private static String getBackupName(String backupPath) {
        return RestoreMetaDataProvider.getBackupName(backupPath);
    }

    /**
     * Returns metadata name from path
     * @param backupPath
     *            backup record devices path
     * @return metadata name
     */
    private static String getMetadataName(String backupPath) {
        return RestoreMetaDataProvider.getMetadataName(backupPath);
    }

    /**
     * Returns file path from input path
     * @param backupPath
     *            backup record devices path
     * @return file path
     * @throws TLException
     */
    private static String getFilePath(String backupPath) throws TLException {
        return RestoreMetaDataProvider.getFilePath(backupPath);
    }

    /**
     * Checks for full backup and incremental back up paths for their
     * individual existence
     * @throws TLException
     */
    private void checkRestoreDevices() throws TLException {
        // Sanity check on full path
        checkDevice(m_fullBackupFilePath);
        // Sanity check on incremental path
        if (m_incBackupFilePath != null && m_incBackupFilePath.length() != 0) {
            checkDevice(m_incBackupFilePath);
        }
    }

    /**
     * Tests given backup path for existence
     * @param backupPath path of the backup devices
     * @throws TLException
     */
    private static void checkDevice(String backupPath) throws TLException {
        // An empty path is rejected before the file system is consulted.
        if (backupPath.length() == 0) {
            // invalid restore device
            throw new RestoreInvalidDeviceException(backupPath);
        }
        File backupFile = new File(backupPath);
        // A missing path or a directory counts as an invalid device. Readability is tested
        // separately so an access problem gets its own exception type.
        if (!(backupFile.exists() && backupFile.isFile())) {
            // invalid restore device
            throw new RestoreInvalidDeviceException(backupPath);
        }
        if (!backupFile.canRead()) {
            // restore device does not have read access
            throw new RestoreInvalidDeviceAccessException(backupPath);
        }
    }

    /**
     * Retrieves last generated restore document
     * @param queryRuntime
     *            queryRuntime
     * @param outputSequence
     *            outputSequence
     * @throws TLException
     */
    public static void read(QueryRuntime queryRuntime,
            OutputSequence outputSequence) throws TLException {
        // Always reads the single fixed document "restore" in the restore collection.
        DocumentId documentId = new DocumentId(CollectionId.RESTORE_COLLECTION,
                DEFAULT_RESTORE_DOCUMENT_NAME);
        DataSourceFile dataSourceFile = null;
        PipeOutputStream pipeOutputStream = null;
        try {
            // open restore document in restore collection
            dataSourceFile = CollectionInstanceFactory.getCollection(
                    CollectionId.RESTORE_COLLECTION).openFile(queryRuntime,
                    documentId);
            // extract restore information from restore document
            RestoreDescriptor restore = dataSourceFile
                    .unmarshall(RestoreDescriptor.class);
            WriterFilter writerFilter = new WriterFilter(queryRuntime,
                    new NodeOutputSequenceBridge(outputSequence),
                    "UTF-8");
            // The filter is started before marshalling so that the pipe is being consumed while
            // the descriptor is written into it.
            writerFilter.runAsynchronous();
            pipeOutputStream = writerFilter.getPipeOutputStream();
            Writer writer = new OutputStreamWriter(pipeOutputStream,
                    "UTF-8");
            // provide extracted restore descriptor stream to output sequence
            restore.marshal(writer);
        } catch (Exception exception) {
            throw new TLException(exception);
        } finally {
            // The pipe is closed first, then the data source file. Both run even when opening,
            // unmarshalling or marshalling fails.
            IO.close(pipeOutputStream);
            if (dataSourceFile != null) {
                dataSourceFile.close(queryRuntime);
            }
        }
    }
}
