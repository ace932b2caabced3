/*
 * Runs backup, restore and backup-log maintenance for the server. backup reads the named
 * definition's log, refuses to start while the newest entry is still active, turns an incremental
 * request into a full one when no matching completed full backup exists, picks database or
 * collection level and hands off to BackupMetaDataProvider; restore and describe delegate to
 * RestoreMetaDataProvider. Listing and altering backup definitions is limited to admin users. On a
 * completion notification, updateLogsOnCompleteNotification wraps the log update in a
 * system-session transaction: beginTransaction must run first to save the user session, and
 * m_errorOccurred decides whether endTransaction commits or rolls back.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupActiveException;
import com.drabenix.error.server.BackupFullWarning;
import com.drabenix.error.server.BackupWriteAuthorizationException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.device.BackupTape;
import com.drabenix.server.backup.metadata.BackupMetaDataProvider;
import com.drabenix.server.backup.metadata.MetaDataProvider;
import com.drabenix.server.backup.metadata.RestoreMetaDataProvider;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.BackupLogType;
import com.drabenix.server.dataobjects.RestoreDescriptor;
import com.drabenix.server.dataobjects.RestoreLogType;
import com.drabenix.server.dataobjects.Tape;
import com.drabenix.server.dataobjects.Tapeset;
import com.drabenix.server.dataobjects.types.BackupLevel;
import com.drabenix.server.dataobjects.types.BackupStatus;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.notification.backup.BackupNotifiedContext;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.session.tlx.TLXLocalSession;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BackupRestoreImpl implements BackupRestore
{
    /**
     * User session of the request, saved by beginTransaction and put back by endTransaction; only
     * meaningful between those two calls.
     */
    private Session m_currentSession;

    /**
     * Cleared at the start of each notification and set on failure; endTransaction reads it to
     * choose rollback over commit.
     */
    protected boolean m_errorOccurred;

    /**
     * Path alias given at construction and passed on to BackupManager and to each metadata
     * provider this class builds.
     */
    private String m_explicitPathaliasName;

    protected BackupRestoreImpl(String pathAliasName)
    {
        m_explicitPathaliasName = pathAliasName;
    }

    @Override
    public void backup(QueryRuntime runtime, List<String> uris, String backupName, BackupType backupType, boolean scheduled, boolean startAsync) throws TLException
    {
        TLSBackup backup = BackupManager.getInstance().create(runtime, backupName, m_explicitPathaliasName);

        // The last log entry is treated as the most recent run; an empty log never blocks a new
        // backup.
        BackupLogType[] backupLogs = backup.getBackupLog();
        // BackupStatus.ACTIVE_TYPE: the last backup is still running
        if (backupLogs.length > 0 && backupLogs[backupLogs.length - 1].getStatus().getType() == BackupStatus.ACTIVE_TYPE)
        {
            throw new BackupActiveException();
        }

        if (backupType.equals(BackupType.INCREMENTAL))
        {
            BackupLogType backupState = null;
            boolean isFullBackupCompleted = false;

            // Scans from newest to oldest, so backupState stops on the most recent completed full
            // backup; if none is found it is left on the oldest entry but is not used, because the
            // flag stays false.
            for (int i = backupLogs.length - 1; i >= 0; i--)
            {
                backupState = backupLogs[i];
                if (backupState.getBackupType().equals(BackupType.FULL) && backupState.getStatus().equals(BackupStatus.COMPLETE))
                {
                    isFullBackupCompleted = true;
                    break;
                }
            }

            String errorMsg = "";
            if (isFullBackupCompleted)
            {
                String[] backupUris = backupState.getUri();
                // A null URI list becomes an empty array, so it can be compared with the full
                // backup's URIs like any other list.
                String[] paths = new String[uris == null ? 0 : uris.size()];
                int index = 0;
                if (uris != null)
                {
                    for (Iterator<String> i = uris.iterator(); i.hasNext();)
                    {
                        paths[index++] = i.next();
                    }
                }

                // Sorting both arrays makes the comparison ignore order, e.g. a request for [b, a]
                // matches a full backup of [a, b].
                Arrays.sort(backupUris);
                Arrays.sort(paths);

                // An incremental run is kept only if the URI sets are equal, or if no URIs are
                // requested and the full backup was server level; e.g. a full backup of [a]
                // followed by a request for [a, b] forces a full backup.
                if (!Arrays.equals(backupUris, paths) && !(paths.length == 0 && backupState.getLevel().equals(BackupLevel.SERVER)))
                {
                    isFullBackupCompleted = false;
                    errorMsg = "Current backup definition does not match the previous full backup";
                    log(errorMsg);
                }
            }
            else
            {
                errorMsg = "A full backup not found";
                log(errorMsg);
            }

            // The downgrade is reported to the query runtime as a BackupFullWarning carrying the
            // reason found above, in addition to the trace log.
            if (!isFullBackupCompleted)
            {
                backupType = BackupType.FULL;
                log("Backup type changed from Incremental to Full");

                runtime.log(4, new BackupFullWarning(errorMsg));
            }
        }

        // 3: collection level, 0: whole database
        int level = 3;
        // Null, an empty list or a single empty string all mean the whole database (level 0); e.g.
        // [""] gives 0 while ["/a"] keeps 3.
        if (uris == null || uris.isEmpty() || (uris.size() == 1 && (uris.get(0).length() == 0)))
        {
            level = 0;
        }

        // BackupType.FULL_TYPE is passed as the full flag, so a downgraded INCREMENTAL arrives here
        // as full.
        runBackup(runtime, backupType.getType() == BackupType.FULL_TYPE, level, uris, backupName, scheduled, startAsync);
    }

    @Override
    public List<String> restore(QueryRuntime runtime, String backupName, String backupResource, List<String> uris, boolean replace) throws TLException
    {
        return runRestore(runtime, backupName, backupResource, uris, replace);
    }

    /**
     * Resolves each path against the runtime into an ExternalEntryId, keeping list order; uris
     * must not be null because its size is read first.
     */
    private static List<ExternalEntryId> getExternalURIs(QueryRuntime runtime, List<String> uris) throws TLException
    {
        List<ExternalEntryId> resourceNames = new ArrayList<ExternalEntryId>(uris.size());

        for (Iterator<String> i = uris.iterator(); i.hasNext();)
        {
            resourceNames.add(new ExternalEntryId(runtime, i.next()));
        }
        return resourceNames;
    }

    private void runBackup(QueryRuntime runtime, boolean isFull, int level, List<String> uris, String backupName, boolean scheduled,
            boolean startAsync) throws TLException
    {
        // Left null for level 0, so a whole-database backup passes no resource list to the
        // provider.
        List<ExternalEntryId> resourceNames = null;

        if (level != 0)
        {
            resourceNames = getExternalURIs(runtime, uris);
        }

        // The provider does the actual backup; the scheduled and async flags are passed through
        // unchanged.
        BackupMetaDataProvider backup = new BackupMetaDataProvider(resourceNames, isFull, level, backupName, scheduled, startAsync, m_explicitPathaliasName);
        backup.execute(runtime);
    }

    private List<String> runRestore(QueryRuntime runtime, String backupName, String backupResource, List<String> uris, boolean replace) throws TLException
    {
        // Unlike runBackup, the URI list is always converted, so restore needs a non-null list,
        // though it may be empty.
        List<ExternalEntryId> resourceNames = getExternalURIs(runtime, uris);

        RestoreMetaDataProvider restore = new RestoreMetaDataProvider(backupName, backupResource, resourceNames, replace, m_explicitPathaliasName);
        restore.execute(runtime);

        // Returns the URIs the provider reports after execute has run.
        return restore.getRestoreURIs();
    }

    @Override
    public boolean runServerBackup(QueryRuntime runtime, boolean isFullBackup) throws TLException
    {
        // Uses null URIs (level 0), the definition name "backup", not scheduled and started async;
        // an incremental request may still become full inside backup.
        backup(runtime, null, "backup", isFullBackup ? BackupType.FULL : BackupType.INCREMENTAL, false, true);
        return true;
    }

    @Override
    public InputSequence listServerBackup(QueryRuntime runtime, String device) throws TLException
    {
        // Admin users only; anyone else gets BackupWriteAuthorizationException, even though this
        // only lists.
        if (!TLSPermission.isAdminUser())
        {
            throw new BackupWriteAuthorizationException();
        }

        // Wraps a TLSBackupProvider for the given device as an input sequence, typed by the schema
        // definition of the runtime's virtual queriable.
        return new ProxiedIOSequence(runtime, new TLSBackupProvider(device), (GenericSchemaDefinition) runtime.getVirtualQueriable()
                .getSchemaDefinition());
    }

    @Override
    public boolean alterServerBackup(QueryRuntime runtime, String name, String description, String resource, String storageUnit, boolean overwriteExistingFiles)
            throws TLException
    {
        if (!TLSPermission.isAdminUser())
        {
            throw new BackupWriteAuthorizationException();
        }

        // Loads the definition through create(runtime) with no name, then sets the name from the
        // argument.
        TLSBackup backup = BackupManager.getInstance().create(runtime);
        backup.setName(name);

        // A null description or resource leaves the value loaded by create in place.
        if (description != null)
        {
            backup.setDescription(description);
        }

        if (resource != null)
        {
            backup.setPathAlias(resource);
        }

        // Persists the changed definition.
        backup.write();
        return true;
    }

    @Override
    public void describe(QueryRuntime runtime, OutputSequence dest, String restoreResource, boolean withDescription) throws TLException
    {
        // Built only from the restore resource and path alias; the description of that backup is
        // written to dest.
        RestoreMetaDataProvider restore = new RestoreMetaDataProvider(restoreResource, m_explicitPathaliasName);
        restore.describe(runtime, dest, withDescription);
    }

    @Override
    public InputSequence listServerBackupStatus(QueryRuntime runtime) throws TLException
    {
        if (!TLSPermission.isAdminUser())
        {
            throw new BackupWriteAuthorizationException();
        }

        return new ProxiedIOSequence(runtime, new TLSBackupStatusProvider(), (GenericSchemaDefinition) runtime.getVirtualQueriable()
                .getSchemaDefinition());
    }

    /**
     * Writes every message through the error-level trace log.
     */
    private static void log(String error)
    {
        TraceLogMessage.error(error);
    }

    /**
     * Synchronized so notifications on one instance run one at a time, since they share
     * m_errorOccurred and m_currentSession.
     */
    public synchronized void updateLogsOnCompleteNotification(QueryRuntime runtime, BackupNotifiedContext notifiedContext)
    {
        try
        {
            // Reset for each call so an earlier failure cannot make this update roll back.
            m_errorOccurred = false;
            beginTransaction();

            // Operation "S" (any case) is a backup; every other operation is handled as a restore.
            if (notifiedContext.getNotifyOperation().equalsIgnoreCase("S"))
            {
                updateBackupLogs(runtime, notifiedContext);
            }
            else
            {
                updateRestoreLogs(runtime, notifiedContext);
            }

            endTransaction();
        }
        catch (Exception e)
        {
            TraceLogMessage.error("updateLogsOnCompleteNotification failed ", e);
            // Set before endTransaction so the work is rolled back; the exception is logged and
            // not passed to the caller.
            m_errorOccurred = true;

            try
            {
                endTransaction();
            }
            catch (TLException e1)
            {
                TraceLogMessage.error("updateLogsOnCompleteNotification rollback failed ", e1);
            }
        }
    }

    /**
     * For every backup definition, drops log entries written by other hosts and marks still-active
     * entries of this host, or with no host, as ERROR; e.g. entries [this host ACTIVE, other host
     * COMPLETE] become [this host ERROR].
     */
    public void resetLogs(QueryRuntime runtime) throws TLException
    {
        String hostname = Server.getInstance().getDatabaseEngine().getServerName();

        try
        {
            Id[] backupDocuments = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION).getChildren();
            for (int i = 0; i < backupDocuments.length; i++)
            {
                String backupName = backupDocuments[i].getId();
                TLSBackup backup = BackupManager.getInstance().create(runtime, backupName, "backup");
                BackupLogType[] backupLogs = backup.getBackupLog();
                if (backupLogs.length > 0)
                {
                    List<BackupLogType> logs = new ArrayList<BackupLogType>();
                    for (int j = 0; j < backupLogs.length; j++)
                    {
                        BackupLogType log = backupLogs[j];
                        // Entries with no hostname are kept as if written by this host.
                        if (log.getHostname() == null || log.getHostname().equalsIgnoreCase(hostname))
                        {
                            // a backup still marked as running is flagged as failed
                            if (log.getStatus().getType() == BackupStatus.ACTIVE_TYPE)
                            {
                                log.setStatus(BackupStatus.ERROR);

                            }
                            logs.add(log);
                        }
                    }
                    // The rebuilt log is written back whenever the original log was non-empty,
                    // even if no entry changed.
                    BackupLogType[] fixedLogs = new BackupLogType[logs.size()];
                    logs.toArray(fixedLogs);

                    backup.setBackupLog(fixedLogs);
                    backup.write();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a TLException, is wrapped in a new TLException.
            throw new TLException(e);
        }
    }

    /**
     * Finds the backup definition whose name equals the notified tape set name and sets end time,
     * file, error text and status on its last log entry from the last tape's result.
     */
    private static void updateBackupLogs(QueryRuntime runtime, BackupNotifiedContext notifiedContext) throws TLException
    {
        try
        {
            String tapeset = notifiedContext.getTapeSetName();
            String operation = notifiedContext.getNotifyOperation();
            int nativeResultCode = notifiedContext.getErrorCode();
            int nativeExceptionCode = notifiedContext.getExceptionCode();

            boolean isBackup = operation.equalsIgnoreCase("S");

            Id[] backupDocuments = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION).getChildren();
            for (int i = 0; i < backupDocuments.length; i++)
            {
                String backupName = backupDocuments[i].getId();
                TLSBackup backup = BackupManager.getInstance().create(runtime, backupName);

                // Matched on the definition's name rather than its document id.
                if (backup.getName().equals(tapeset))
                {
                    BackupLogType[] backupLogs = backup.getBackupLog();
                    if (backupLogs.length > 0)
                    {
                        // INFO: When backup is interrupted, the end time and status of the last backup should be set
                        BackupLogType lastBackup = backupLogs[backupLogs.length - 1];

                        Tapeset tapesetObj = null;
                        Tape tape = null;
                        String error = "";
                        // Stays -1 if reading the tape fails, which leads to ERROR status in the
                        // switch below.
                        int resultStatusCode = -1;
                        try
                        {
                            BackupTape backupTape = new BackupTape(backupName, isBackup);
                            tapesetObj = backupTape.getTapeset();
                            // The last tape in the set carries the result written by the most
                            // recent run.
                            tape = tapesetObj.getTape(tapesetObj.getTapeCount() - 1);
                            lastBackup.setEnd(getTapeDateTime(tape.getResult().getDate(), tape.getResult().getTime()));
                            lastBackup.setFile(backup.getDecoratedDevicePath());
                            error = tape.getResult().getStatus().getMessage();
                            resultStatusCode = tape.getResult().getStatus().getCode();
                        }
                        catch (Exception e)
                        {
                            // If the tape cannot be read, the exception text becomes the error
                            // message and the end time and file may stay unset.
                            error = e.toString();
                            TraceLogMessage.fatal(e);
                        }

                        // Native codes are appended with ";" separators, e.g. an empty tape
                        // message plus code 5 gives ";Backup stopped with native error code 5".
                        if (nativeResultCode != 0)
                        {
                            error += ";Backup stopped with native error code " + nativeResultCode;
                        }

                        if (nativeExceptionCode != 0)
                        {
                            error += ";Backup stopped with native exception " + nativeExceptionCode;
                        }

                        lastBackup.setError(error);

                        // Status comes only from the tape result code: 0 gives COMPLETE, -380
                        // gives CANCELLED and anything else ERROR; the native codes above affect
                        // only the error text.
                        switch (resultStatusCode)
                        {
                        case 0:
                            lastBackup.setStatus(BackupStatus.COMPLETE);
                            break;
                        case -380:
                            lastBackup.setStatus(BackupStatus.CANCELLED);
                            break;
                        default:
                            lastBackup.setStatus(BackupStatus.ERROR);
                            break;
                        }

                        backup.write();
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new TLException(e);
        }
    }

    /**
     * True when a document with this name exists in the restore collection.
     */
    private static boolean restoreLogExists(String path) throws TLException
    {
        CollectionId restoreCollectionId = CollectionId.RESTORE_COLLECTION;
        DocumentId restoreDocumentId = new DocumentId(restoreCollectionId, path);
        return MetaDataProvider.testExistence(new InternalEntryId(restoreDocumentId));
    }

    /**
     * Opens the restore log document named after the tape set and, if its last entry has no end
     * time yet, fills in end time, status and error from the last tape's result.
     */
    private static void updateRestoreLogs(QueryRuntime runtime, BackupNotifiedContext notifiedContext) throws TLException
    {
        DataSourceFile fd = null;

        try
        {
            String tapeSetName = notifiedContext.getTapeSetName();
            String operation = notifiedContext.getNotifyOperation();
            boolean isBackup = operation.equalsIgnoreCase("S");

            CollectionId restoreCollectionId = CollectionId.RESTORE_COLLECTION;
            // The file is opened before the existence check; the finally block closes it on every
            // path, including the early returns.
            fd = CollectionInstanceFactory.getCollection(restoreCollectionId).openFile(runtime, new DocumentId(restoreCollectionId, tapeSetName));

            RestoreDescriptor logtype = null;
            if (restoreLogExists(tapeSetName))
            {
                try
                {
                    // An unmarshalling failure is logged at debug level and ends the update
                    // silently.
                    logtype = fd.unmarshall(ServerRuntime.getInstance(), RestoreDescriptor.class);

                }
                catch (TLException e)
                {
                    TraceLogMessage.debug(e);
                    return;
                }
            }
            // Null when the restore log document does not exist, so there is nothing to update.
            if (logtype == null)
            {
                return;
            }

            RestoreLogType[] restoreLogs = logtype.getRestore();
            if (restoreLogs.length > 0)
            {
                // update the end and result status
                RestoreLogType lastRestore = restoreLogs[restoreLogs.length - 1];
                // An entry that already has an end time was finalised earlier, so repeated
                // notifications leave it unchanged.
                if (lastRestore.getEnd() == null)
                {
                    BackupTape backupTape = new BackupTape(tapeSetName, isBackup);
                    Tapeset tapesetObj = backupTape.getTapeset();
                    Tape tape = tapesetObj.getTape(tapesetObj.getTapeCount() - 1);

                    lastRestore.setEnd(getTapeDateTime(tape.getResult().getDate(), tape.getResult().getTime()));
                    // Clamps the end time to the start time when the tape time is earlier, so the
                    // recorded duration is never negative.
                    if (lastRestore.getEnd().getTime() < lastRestore.getStart().getTime())
                    {
                        lastRestore.setEnd(new Date(lastRestore.getStart().getTime()));
                    }
                    // Restore status is stored as the plain strings "complete" or "error", not as
                    // BackupStatus values.
                    lastRestore.setStatus((tape.getResult().getStatus().getCode() == 0) ? "complete" : "error");
                    lastRestore.setError(tape.getResult().getStatus().getMessage());

                    RestoreMetaDataProvider.write(runtime, tapeSetName, logtype, false);
                }
            }
        }
        catch (Exception e)
        {
            throw new TLException(e);
        }
        finally
        {
            if (fd != null)
            {
                fd.close(runtime);
            }
        }
    }

    public boolean verify(String tapeset, String timeStamp) throws TLException
    {
        RestoreMetaDataProvider restore = new RestoreMetaDataProvider(tapeset, timeStamp);
        return restore.verify(tapeset, timeStamp);
    }

    /**
     * Parses a month-day-four-digit-year date and a 24-hour time joined by one space; a mismatch
     * throws ParseException. A new formatter is made per call because SimpleDateFormat is not
     * thread-safe.
     */
    private static Date getTapeDateTime(String date, String time) throws ParseException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        return dateFormat.parse(date + " " + time);
    }

    /**
     * Saves the request's user session, switches the request to a new system session, starts the
     * rules local session for the "root" data source name and then begins the internal
     * transaction.
     */
    protected void beginTransaction() throws TLException
    {
        m_currentSession = RequestStateManager.getUserSession();

        Session session = SessionFactory.createSystemSession();

        // Only a TLX local session is copied into the system session; any other kind is not
        // carried over.
        if (m_currentSession != null && m_currentSession.getCurrentLocalSession() instanceof TLXLocalSession)
        {
            session.registerLocalSession(new TLXLocalSession((TLXLocalSession) m_currentSession.getCurrentLocalSession()));
        }

        // Set the current session
        RequestStateManager.setSession(session);

        // Start the Rules LocalSession
        RulesDataSource.initializeLocalSession(DataSourceNameInstanceFactory.getInstance().getName("root"));
        InternalTransactionHandler.getInstance().begin();
    }

    /**
     * Commits or rolls back according to m_errorOccurred, then ends the system session and
     * restores the saved user session.
     */
    protected void endTransaction() throws TLException
    {
        try
        {
            if (m_errorOccurred)
            {
                InternalTransactionHandler.getInstance().rollback();
            }
            else
            {
                InternalTransactionHandler.getInstance().commit();
            }
        }
        catch (Exception e)
        {
            // A failed commit is rolled back and rethrown wrapped in TLException.
            InternalTransactionHandler.getInstance().rollback();
            throw new TLException(e);
        }
        finally
        {
            // At this point the request's session is the system session set by beginTransaction;
            // it is always terminated and the saved session restored, even when the commit fails.
            Session localSession = RequestStateManager.getUserSession();
            localSession.flagForTermination();
            localSession.release();
            RequestStateManager.setSession(m_currentSession);
        }
    }
}
