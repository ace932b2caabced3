/*
 * Exposes backup, restore and scheduling administration as XQuery built-in functions, one public
 * method per tlq:backup-* signature given in its doc comment. Most methods first check admin
 * permission. They then resolve a named backup through getBackup, or delegate to a BackupRestore
 * that the factory builds from the last path segment of the data source's backup location. Create,
 * alter-schedule and drop also append a BackupRedoHeader to the current transactional redo entry
 * when this server is a publisher. Create and drop wrap their writes in an internal transaction
 * and register schedules with BackupScheduler only after commit. Input URIs pass through
 * buildURIList, validateURIs and eliminateOverlapURIs in that order, and failures are rethrown as
 * module exceptions carrying the offending name or URI.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.RestoreNotSupportedException;
import com.drabenix.error.server.BackupAlreadyCancelledException;
import com.drabenix.error.server.BackupCancelException;
import com.drabenix.error.server.BackupCancelledException;
import com.drabenix.error.server.BackupCollectionNotFoundException;
import com.drabenix.error.server.BackupCommitException;
import com.drabenix.error.server.BackupDatabaseNotFoundException;
import com.drabenix.error.server.BackupInvalidTypeException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.BackupLocalException;
import com.drabenix.error.server.BackupNameAlreadyExistsException;
import com.drabenix.error.server.BackupNotCancellableException;
import com.drabenix.error.server.BackupNotFoundException;
import com.drabenix.error.server.BackupNotRunningException;
import com.drabenix.error.server.BackupPermissionDeniedException;
import com.drabenix.error.server.BackupStatusNotfoundException;
import com.drabenix.error.server.BackupTapeHandleInvalidException;
import com.drabenix.error.server.ExternalEntryIdResolutionException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.RestoreReadException;
import com.drabenix.error.server.ScheduleValidationException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.device.BackupTape;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.RestoreDescriptor;
import com.drabenix.server.dataobjects.Result;
import com.drabenix.server.dataobjects.Tape;
import com.drabenix.server.dataobjects.Tapeset;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JCancel;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.NameValidation;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.replication.redo.io.TransactionalRedoLogEntry;
import com.drabenix.server.schedule.Schedule;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.StripDocumentSequence;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

@SuppressWarnings({"SameReturnValue", "UnusedReturnValue", "unused"})
public class BackupRestoreFunctions extends BuiltInModule
{
    // Data source this module serves; its descriptor name is copied into every redo header, and
    // getBackupPathaliasName casts it to AbstractNativeDataSource to read the backup location.
    private DataSource m_dataSource = null ;
    private static final String LOCALHOST = "localhost";
    private static final String FUNCTION_DESCRIPTOR_FILE_NAME = "xquery_backup_module.xml";
    // Precomputed type argument used by the backup overloads that take no type, so they resolve to
    // BackupType.FULL in the four-argument backup.
    private static final XSString FULL_BACKUP = new XSString( BackupType.FULL.toString() );

    public BackupRestoreFunctions( CharArrayReference namespace, DataSource dataSource )
    {
        // The function descriptor is loaded with Class.getResourceAsStream, so a plain relative
        // name like this one resolves inside this class's package on the classpath.
        super( namespace, BackupRestoreFunctions.class.getResourceAsStream( FUNCTION_DESCRIPTOR_FILE_NAME ) );
        m_dataSource = dataSource ;
    }


    // Returns the runtime itself, which every function here casts back from its Object context
    // argument to reach the QueryRuntime.
    @Override
    public Object begin(QueryRuntime runtime, String prefix, QName name) throws TLException
    {
        return runtime;
    }

    /**
     * tlq:backup-abort(xs:string) as xs:boolean
     */
    public XSBoolean abort(Object context, XSString name) throws TLException {
        // The whole body is wrapped so that any Throwable, checked or not, leaves through
        // rethrowUnchecked with its original type intact.
        try {
            checkAdminPermission();

            XSBoolean result = XSBoolean.TRUE;
            // An empty name yields the empty boolean instead of an error; only a non-empty name
            // reaches the cancel logic.
            if (!name.isEmpty()) {
                Throwable pendingThrowable = null;

                // Called for its side effect: getBackup throws BackupNotFoundException when the
                // name does not resolve, so abort fails before touching any tape.
                TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
                BackupTape backupTape = new BackupTape(name.toString(), true);
                Tapeset tapeset = backupTape.getTapeset();
                // Only the last tape in the tapeset is inspected. Zero tapes, or no tapeset at
                // all, falls through to BackupStatusNotfoundException.
                if ((tapeset != null) && (tapeset.getTapeCount() > 0)) {
                    Tape tape = tapeset.getTape(tapeset.getTapeCount() - 1);
                    Result tapeResult = tape.getResult();
                    // The branch treats a null result on the last tape as still running; a
                    // non-null result means it finished and cannot be aborted.
                    if (tapeResult == null) {    // Backup is running, try to cancel it...
                        int handle = tape.getHandle();
                        // A zero handle is rejected before calling cancelTape, using the same
                        // exception and argument form as the -9999 status below.
                        if (handle == 0) {
                            BackupTapeHandleInvalidException e = new BackupTapeHandleInvalidException();
                            e.setArguments(String.valueOf(handle));
                            throw e;
                        }
                        int status = JCancel.cancelTape(handle);
                        // cancelTape reports failures through its return code, so map them to exceptions here
                        switch (status) {
                            case 0:
                                break;
                            // Each known status picks its own exception, and any unlisted nonzero
                            // status becomes BackupCancelException with the raw code as its
                            // argument. For example, a status of 7 would produce
                            // BackupCancelException with argument "7".
                            case -381:
                                pendingThrowable = new BackupNotCancellableException();
                                break;
                            case -380:
                                pendingThrowable = new BackupAlreadyCancelledException();
                                break;
                            case -9999:
                                BackupTapeHandleInvalidException e = new BackupTapeHandleInvalidException();
                                e.setArguments(String.valueOf(handle));
                                pendingThrowable = e;
                                break;
                            default:
                                BackupCancelException bce = new BackupCancelException();
                                bce.setArguments(String.valueOf(status));
                                pendingThrowable = bce;
                                break;
                        }
                    } else {
                        // The finished tape's status code and message are joined with a space,
                        // e.g. code 0 and message "ok" give the argument "0 ok".
                        BackupNotRunningException e = new BackupNotRunningException();
                        e.setArguments(tapeResult.getStatus().getCode() + " " + tapeResult.getStatus().getMessage());
                        pendingThrowable = e;
                    }
                } else {
                    pendingThrowable = new BackupStatusNotfoundException();
                }

                // Failures are collected in one variable and thrown in one place so every branch
                // exits through the same catch below.
                if (pendingThrowable != null) {
                    throw pendingThrowable;
                }
            } else {
                result = XSBoolean.EMPTY;
            }

            return result;
        } catch (Throwable t) {
            // The method never returns normally from here: rethrowUnchecked always throws, and its
            // RuntimeException return type only lets this be written as a throw statement.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * tlq:backup-alter(xs:string, xs:string, xs:string) as xs:boolean
     */
    public XSBoolean alter(Object context, XSString name, XSString description, XSString pathAlias) throws TLException {
        // Null URIs and schedule mean the descriptor's stored URIs and schedule are left as they
        // are, since create only touches those parts when the inputs are non-null and non-empty.
        return alter(context, name, description, pathAlias, null, null);
    }

    /**
     * tlq:backup-alter(xs:string, xs:string, xs:string, for $uri in ($uris) return xs:string) as xs:boolean
     */
    public XSBoolean alter(Object context, XSString name, XSString description, XSString pathAlias, InputSequence uris) throws TLException {
        return alter(context, name, description, pathAlias, uris, null);
    }

    /**
     * tlq:backup-alter(xs:string, xs:string, xs:string, for $uri in ($uris) return xs:string, for $event in ($schedule) return element(v ) element(minutes ) element(hours ) element(days ) element(months ) element(weeks ) element(type ) element(timespan ) element(tapename ) element(logicalname ) element(database ) element(pathalias ) element(backuplogicalname ) element(autocommit ) element(starttime ) element(endtime ) attribute(freq) element(every ) element(prefix ) element(retention_sets )) as xs:boolean
     */
    public XSBoolean alter(Object context, XSString name, XSString description, XSString pathAlias, InputSequence uris, InputSequence schedule) throws TLException {
        // Checked here as well as in create so that an empty name yields the empty boolean rather
        // than TRUE.
        if (name.isEmpty()) {
            return XSBoolean.EMPTY;
        }

        // Alteration reuses create with isAlter TRUE; the NullOutputSequence discards the backup
        // description create writes at its end.
        create(context, NullOutputSequence.getInstance(), name, description, pathAlias, uris, schedule, XSBoolean.TRUE);

        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-alter-schedule(xs:string, for $event in ($schedule) return element(v ) element(minutes ) element(hours ) element(days ) element(months ) element(weeks ) element(type ) element(timespan ) element(tapename ) element(logicalname ) element(database ) element(pathalias ) element(backuplogicalname ) element(starttime ) element(endtime ) attribute(freq) element(every ) element(prefix ) element(retention_sets )) as xs:boolean
     */
    public XSBoolean alterSchedule(Object context, XSString name, InputSequence schedule) throws TLException {
        checkAdminPermission();
        if (!name.isEmpty()) {
            // The backup is deregistered before the schedule changes and registered again after
            // write, so the scheduler is re-armed from the stored, updated schedule.
            TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
            backup.deRegister();
            setSchedule(backup, schedule);
            backup.write();
            backup.register();

            // Only publishers log the change; the header carries the data source name, backup name
            // and the raw schedule input, and setComplete closes the entry.
            if (Server.isPublisher()) {
                BackupRedoHeader redoHeader = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, RedoConstants.BACKUP_ALTER);
                redoHeader.setDataSourceName(m_dataSource.getDataSourceDescriptor().getName());
                redoHeader.setBackupName(name.toString());
                redoHeader.setSchedule(schedule);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        }
        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-alter-server-backup(xs:string, xs:string, xs:string, xs:string, xs:boolean) as xs:boolean
     */
    public XSBoolean alterServerBackup(Object context, XSString backupName, XSString cron, XSString prefix, XSString retentionSet, XSBoolean useBracp) throws TLException {
        checkAdminPermission();
        if (!backupName.isEmpty()) {
            // The backup name is checked only for emptiness here; all further handling of it is
            // left to BackupRestore.alterServerBackup.
            BackupRestore target = BackupRestoreFactory.getInstance().create(getBackupPathaliasName());
            String strCron = null;
            String strPrefix = null;
            String strRetentionSet = null;
            // Each empty optional string becomes null, so the target receives null, not an empty
            // value, for any option the caller left blank.
            if (!cron.isEmpty()) {
                strCron = cron.toString();
            }
            if (!prefix.isEmpty()) {
                strPrefix = prefix.toString();
            }
            if (!retentionSet.isEmpty()) {
                strRetentionSet = retentionSet.toString();
            }
            target.alterServerBackup((QueryRuntime) context, backupName.toString(), strCron, strPrefix, strRetentionSet, useBracp.getBooleanValue());
        }
        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-backup(xs:string) as xs:boolean
     */
    public XSBoolean backup(Object context, XSString target) throws TLException {
        // Defaults: a full backup that runs synchronously.
        return backup(context, target, FULL_BACKUP, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-backup(xs:string, xs:string) as xs:boolean
     */
    public XSBoolean backup(Object context, XSString target, XSString type) throws TLException {
        return backup(context, target, type, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-backup(xs:string, xs:boolean) as xs:boolean
     */
    public XSBoolean backup(Object context, XSString target, XSBoolean runSynchronous) throws TLException {
        return backup(context, target, FULL_BACKUP, runSynchronous);
    }

    /**
     * tlq:backup-backup(xs:string, xs:string, xs:boolean) as xs:boolean
     */
    public XSBoolean backup(Object context, XSString target, XSString type, XSBoolean runSynchronous) throws TLException, BackupLoadException {
        checkAdminPermission();
        // The result starts empty and becomes true only after a non-empty target is processed, so
        // an empty target returns the empty boolean.
        XSBoolean result = new XSBoolean();
        result.makeEmpty();
        if (!target.isEmpty()) {
            String outputType = type.toString();
            BackupType backupType;
            // The type must match a BackupType name exactly, so the FULL or INCREMENTAL string is
            // accepted and any other spelling, such as a different case, raises
            // BackupInvalidTypeException.
            if (outputType.equals(BackupType.FULL.toString())) {
                backupType = BackupType.FULL;
            } else {
                if (outputType.equals(BackupType.INCREMENTAL.toString())) {
                    backupType = BackupType.INCREMENTAL;
                } else {
                    throw new BackupInvalidTypeException();
                }
            }
            // Loads the stored backup definition, whose URI array becomes the list of sources
            // passed to bu.backup.
            TLSBackup backup = getBackup((QueryRuntime) context, target.toString());
            BackupRestore bu = BackupRestoreFactory.getInstance()
                    .create(getBackupPathaliasName());
            // The tape is pushed onto the current work unit's execution stack before the backup
            // runs, which is how the cancel handler below can reach its CancellationRequest.
            BackupTape backupTape = new BackupTape(target.toString(), true, false);
            RequestStateManager.getCurrentWorkUnit().getExecutionStack().push(backupTape);
            try {
                bu.backup((QueryRuntime) context, Arrays.asList(backup.getUri()), target.toString(), backupType, false, runSynchronous.getBooleanValue());
            } catch (BackupCancelledException e) {
                CancellationRequest cancelRequest = backupTape.getCancellationRequest();
                if (cancelRequest != null) {
                    cancelRequest.doCancelRequest();
                }
            }
            result.attach(true);
        }
        return result;
    }

    /**
     * tlq:backup-cancel(xs:string) as xs:boolean
     */
    public XSBoolean cancel(Object context, XSString name) throws TLException {
        checkAdminPermission();
        if (!name.isEmpty()) {
            // The inner emptiness test repeats the outer one and is always true at this point. The
            // result is TRUE only when deRegister returns a positive value, and FALSE for zero or
            // negative or for an empty name.
            int result = 0;
            if (!name.isEmpty()) {
                TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
                result = backup.deRegister();
            }
            if (result > 0) {
                return XSBoolean.TRUE;
            }
            return XSBoolean.FALSE;
        }
        return XSBoolean.FALSE;
    }

    /**
     * tlq:backup-create(&$content, xs:string, xs:string, xs:string) as element(v )
     */
    public OutputSequence create(Object context, OutputSequence output, XSString name, XSString description, XSString pathAlias) throws TLException {
        // Passing null URIs, not an empty sequence, lets creation proceed past create's empty-URI
        // check with no URIs attached.
        return create(context, output, name, description, pathAlias, null, null, XSBoolean.FALSE);
    }

    /**
     * tlq:backup-create(&$content, xs:string, xs:string, xs:string, for $uri in ($uris) return xs:string) as element(v )
     */
    public OutputSequence create(Object context, OutputSequence output, XSString name, XSString description, XSString pathAlias, InputSequence uris) throws TLException {
        return create(context, output, name, description, pathAlias, uris, null);
    }

    /**
     * tlq:backup-create(&$content, xs:string, xs:string, xs:string, for $uri in ($uris) return xs:string, for $event in ($schedule) return element(v ) element(minutes ) element(hours ) element(days ) element(months ) element(weeks ) element(type ) element(timespan ) element(tapename ) element(logicalname ) element(database ) element(pathalias ) element(backuplogicalname ) element(autocommit ) element(starttime ) element(endtime ) attribute(freq) element(every ) element(prefix ) element(retention_sets )) as element(v )
     */
    public OutputSequence create(Object context, OutputSequence output, XSString name, XSString description, XSString pathAlias, InputSequence uris, InputSequence schedule) throws TLException {
        return create(context, output, name, description, pathAlias, uris, schedule, XSBoolean.FALSE);
    }

    /**
     * tlq:backup-create(&$content, xs:string, xs:string, xs:string, for $uri in ($uris) return xs:string, for $event in ($schedule) return element(v ) element(minutes ) element(hours ) element(days ) element(months ) element(weeks ) element(type ) element(timespan ) element(tapename ) element(logicalname ) element(database ) element(pathalias ) element(backuplogicalname ) element(autocommit ) element(starttime ) element(endtime ) attribute(freq) element(every ) element(prefix ) element(retention_sets ), xs:boolean) as element(v )
     */
    public OutputSequence create(Object context, OutputSequence output, XSString name, XSString description, XSString pathAlias, InputSequence uris, InputSequence schedule, XSBoolean isAlter) throws TLException {
        QueryRuntime runtime = (QueryRuntime) context;
        boolean isAlterBool = isAlter.getBooleanValue();
        if (name.isEmpty()) {
            return output;
        }
        // Unless altering or running as a subscriber, an empty URI sequence leaves nothing to create.
        if (!(Server.isSubscriber() || isAlterBool)) {
            // Only an explicitly empty sequence stops creation; a null sequence continues. For
            // example, a create call with uris = () on a standalone server returns output
            // unchanged and stores nothing.
            if ((uris != null) && uris.isEmpty()) {
                return output;
            }
        }
        // The permission check happens after the early returns, so an empty name or an empty URI
        // list returns without checking. The transaction begun next is committed further below.
        checkAdminPermission();
        InternalTransactionHandler transactionHandler = InternalTransactionHandler.getInstance();
        transactionHandler.begin();

        String backupName = name.toString();
        BackupDescriptor desc;
        TLSBackupDescriptor tlsDescriptor;

        // Modify the backup
        if (isAlterBool) {
            desc = new BackupDescriptor();
            // Altering loads the existing descriptor from its document in the backup collection,
            // so fields not supplied below keep their stored values.
            tlsDescriptor = new TLSBackupDescriptor(
                    (QueryRuntime) context,
                    new DocumentId(CollectionId.BACKUP_COLLECTION, backupName)
            );
        }
        // Creating the backup
        else {
            desc = new BackupDescriptor();
            tlsDescriptor = new TLSBackupDescriptor(desc, backupName);
            // Creation refuses a name that already has a stored descriptor, which keeps create
            // from silently overwriting an existing backup.
            boolean exists = tlsDescriptor.exists(runtime);
            if (exists) {
                throw new BackupNameAlreadyExistsException(backupName);
            }
        }
        tlsDescriptor.setName(backupName);

        // Setting the description only when it is non-empty means an alter with an empty
        // description keeps the old one.
        if ((description != null) && !description.isEmpty()) {
            tlsDescriptor.setDescription(description.toString());
        }

        // If replication is on, create a RedoHeader and add it to the TransactionalRedoLogEntry
        BackupRedoHeader redoHeader = null;
        // The header is filled in two stages: name, path alias, description and schedule now, and
        // the internal entry id and validated URIs once they exist after the descriptor write.
        if (Server.isPublisher()) {
            redoHeader = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, RedoConstants.BACKUP_CREATE);
            redoHeader.setDataSourceName(m_dataSource.getDataSourceDescriptor().getName());
            redoHeader.setBackupName(backupName);
            if (!pathAlias.isEmpty()) {
                redoHeader.setPathaliasName(pathAlias.toString());
            }
            if ((description != null) && !description.isEmpty()) {
                redoHeader.setDescription(description.toString());
            }
            redoHeader.setSchedule(schedule);
            redoHeader.setIsAlter(isAlter.getBooleanValue());
        }

        String pathAliasValue;
        // A non-empty alias is validated as a name and then used to construct a PathAlias before
        // being stored, so a failure in either step aborts before the write.
        if (!pathAlias.isEmpty()) {
            pathAliasValue = pathAlias.toString();
            NameValidation.getInstance().validate("pathalias", pathAliasValue);
            new PathAlias(runtime, PathAliasNameInstanceFactory.getName(pathAliasValue));
            tlsDescriptor.setPathAlias(pathAliasValue);
        } else {
            // An empty alias argument clears any stored alias; the setter is skipped when nothing
            // is stored.
            String oldValue = tlsDescriptor.getPathAlias();
            if ((oldValue != null) && (oldValue.length() > 0)) {
                tlsDescriptor.setPathAlias(null);
            }
        }

        // The descriptor is written first so getBackup can load the backup by name in the same
        // transaction.
        tlsDescriptor.write(runtime);
        TLSBackup backup = getBackup((QueryRuntime) context, backupName);

        List validatedURIList = new ArrayList();
        // URIs are resolved, checked for existence and de-duplicated before being stored. The
        // stored array therefore holds the strings that eliminateOverlapURIs returns.
        if ((uris != null) && !uris.isEmpty()) {
            List uriList = buildURIList(runtime, uris);
            validatedURIList = validateURIs(runtime, uriList);
            validatedURIList = eliminateOverlapURIs(validatedURIList);
            String[] uriListArray = new String[validatedURIList.size()];
            validatedURIList.toArray(uriListArray);
            backup.setUri(uriListArray);
        }

        // Add the data to the RedoEntryHeader if replication is on
        if (Server.isPublisher()) {
            // The entry is completed only after the URIs are validated, so the redo header carries
            // the same list that was stored locally.
            assert redoHeader != null : "Is this a true assertion? Better be.";
            redoHeader.setInternalEntryId(new InternalEntryId(tlsDescriptor.getBackupDocumentId()).toString());
            redoHeader.setUris(validatedURIList);
            TransactionalRedoLogEntry entry = RedoLogManager.getTransactionalRedoLogEntry();
            entry.addEntryHeader(redoHeader);
            entry.setComplete();
        }

        boolean setScheduleNow = false;
        // Schedule parse errors of every kind become ScheduleValidationException, except other
        // exceptions, which are wrapped in a plain TLException; the checked ones also go to the
        // trace log.
        if ((schedule != null) && !schedule.isEmpty()) {
            PolicyScheduleType[] parsedSchedule;
            try {
                parsedSchedule = Schedule.getSchedule(schedule, true);
            } catch (ValidationException ve) {
                String errorMsg = "Schedule validation error: " + ve.getMessage();
                TraceLogMessage.error(errorMsg, ve);

                ScheduleValidationException e2 = new ScheduleValidationException(ve);
                e2.setArguments(errorMsg);
                throw e2;
            } catch (MarshalException me) {
                String errorMsg = "Schedule marshal error: " + me.getMessage();
                TraceLogMessage.error(errorMsg, me);

                ScheduleValidationException e2 = new ScheduleValidationException(me);
                e2.setArguments(errorMsg);
                throw e2;
            } catch (TLException e2) {
                ScheduleValidationException e3 = new ScheduleValidationException(e2);
                e3.setArguments(e2.getMessage());
                throw e3;
            } catch (Exception e) {
                throw new TLException(e);
            }
            setSchedule(backup, parsedSchedule);
            setScheduleNow = true;
        }

        // The backup, with any new URIs and schedule, is written before commit; any of the three
        // commit failures becomes BackupCommitException.
        backup.write();
        try {
            transactionHandler.commit();
        } catch (RollbackException e) {
            throw new BackupCommitException(e);
        } catch (HeuristicMixedException e) {
            throw new BackupCommitException(e);
        } catch (HeuristicRollbackException e) {
            throw new BackupCommitException(e);
        }

        // Registration runs only after a successful commit, so a commit failure leaves the
        // scheduler unchanged. A SchedulerException then surfaces as ScheduleValidationException
        // even though the data is already committed.
        if (setScheduleNow) {
            backup.deRegister();
            try {
                backup.register();
            } catch (SchedulerException e) {
                ScheduleValidationException e1 = new ScheduleValidationException(e);
                e1.setArguments(e.getMessage());
                throw e1;
            }
        }
        // The stored backup is read back into output, which is what create returns to the query.
        backup.read(runtime, output);

        return output;
    }

    /**
     * tlq:backup-deregister(xs:integer) as xs:integer
     */
    public XSInteger deregister(Object context, XSInteger intReturn) throws TLException {
        return deregister(context, intReturn, null);
    }

    /**
     * tlq:backup-deregister(xs:integer, xs:string) as xs:integer
     */
    public XSInteger deregister(Object context, XSInteger intReturn, XSString name) throws TLException {
        checkAdminPermission();
        int returnValue;
        // A null name, or one equal to the empty literal, deregisters every backup through the
        // scheduler; otherwise only the named backup, which must exist. The int either call
        // returns is attached to intReturn.
        if ((name == null) || (name.equals(""))) {
            BackupScheduler scheduler = BackupScheduler.getInstance();
            returnValue = scheduler.deRegisterAll();
        } else {
            TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
            returnValue = backup.deRegister();
        }
        intReturn.attachInteger(returnValue);

        return intReturn;
    }

    /**
     * tlq:backup-describe(&$content, xs:string) as element(anyElement )
     */
    public OutputSequence describe(Object context, OutputSequence output, XSString target) throws TLException {
        return describe(context, output, target, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-describe(&$content, xs:string, xs:boolean) as element(anyElement )
     */
    public OutputSequence describe(Object context, OutputSequence output, XSString target, XSBoolean evalNode) throws TLException {
        // No permission check is made here; an empty target returns output untouched, otherwise
        // BackupRestore.describe writes into it.
        if (!target.isEmpty()) {
            BackupRestore bu = BackupRestoreFactory.getInstance()
                    .create(getBackupPathaliasName());
            bu.describe((QueryRuntime) context, output, target.toString(), evalNode.getBooleanValue());
        }
        return output;
    }

    /**
     * tlq:backup-drop(xs:string) as xs:boolean
     */
    public XSBoolean drop(Object context, XSString name) throws TLException {
        checkAdminPermission();
        if (!name.isEmpty()) {
            // The deregister, delete and redo logging below all happen inside one internal
            // transaction, and the method returns TRUE only after commit succeeds.
            InternalTransactionHandler transactionHandler = InternalTransactionHandler.getInstance();
            transactionHandler.begin();
            TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
            backup.deRegister();
            backup.delete();

            // If replication is on, create a RedoHeader and add it to the TransactionalRedoLogEntry
            if (Server.isPublisher()) {
                BackupRedoHeader redoHeader = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, RedoConstants.BACKUP_DROP);
                redoHeader.setDataSourceName(m_dataSource.getDataSourceDescriptor().getName());
                redoHeader.setBackupName(name.toString());
                // The backup object loaded before delete still supplies its document id, so the
                // redo header can name the deleted entry.
                redoHeader.setInternalEntryId(new InternalEntryId(backup.getBackupDocumentId()).toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }

            try {
                transactionHandler.commit();
            } catch (RollbackException e) {
                throw new BackupCommitException(e);
            } catch (HeuristicMixedException e) {
                throw new BackupCommitException(e);
            } catch (HeuristicRollbackException e) {
                throw new BackupCommitException(e);
            }
            return XSBoolean.TRUE;
        }
        return XSBoolean.EMPTY;
    }

    /**
     * tlq:backup-list(&$content) as element(v )
     */
    public OutputSequence list(Object context, OutputSequence output) throws TLException {
        assert context != null;
        checkAdminPermission();

        // Every child of the backup collection is loaded and its descriptor marshalled into
        // output, one element per backup.
        Id[] children = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION).getChildren();
        for (int i = 0; i < children.length; i++) {
            BackupManager backupManager = BackupManager.getInstance();
            TLSBackup backup = backupManager.create((QueryRuntime) context, children[i].getId(),
                    getBackupPathaliasName());
            BackupDescriptor desc = backup.getBackDescriptor();
            try {
                // The document wrapper is stripped so each descriptor lands as an element in the
                // caller's sequence rather than as a separate document.
                desc.marshal(new OutputSequenceDocumentHandler(new StripDocumentSequence(output)));
            } catch (IOException e) {
                // Any marshal failure stops the listing with BackupLoadException naming the child
                // id; descriptors already written stay in output.
                BackupLoadException e2 = new BackupLoadException(e);
                e2.setArguments(children[i].getId());
                throw e2;
            } catch (MarshalException me) {
                BackupLoadException e = new BackupLoadException(me);
                e.setArguments(children[i].getId());
                throw e;
            } catch (ValidationException ve) {
                BackupLoadException e = new BackupLoadException(ve);
                e.setArguments(children[i].getId());
                throw e;
            }
        }
        return output;
    }

    /**
     * tlq:backup-list-restores(&$content) as element(v )
     */
    public static OutputSequence listRestores(Object context, OutputSequence output) throws TLException {
        checkAdminPermission();

        // Mirrors list, but unmarshals each child file of the restore collection into a
        // RestoreDescriptor and reports failures as RestoreReadException.
        Collection restore = CollectionInstanceFactory.getCollection(CollectionId.RESTORE_COLLECTION);
        Id[] children = restore.getChildren();
        for (int i = 0; i < children.length; i++) {
            RestoreDescriptor desc = restore.openFile((QueryRuntime) context, children[i])
                    .unmarshall((QueryRuntime) context, RestoreDescriptor.class);
            try {
                desc.marshal(new OutputSequenceDocumentHandler(new StripDocumentSequence(output)));
            } catch (IOException re) {
                RestoreReadException e = new RestoreReadException(re);
                e.setArguments(children[i].getId());
                throw e;
            } catch (MarshalException me) {
                RestoreReadException e = new RestoreReadException(me);
                e.setArguments(children[i].getId());
                throw e;
            } catch (ValidationException ve) {
                RestoreReadException e = new RestoreReadException(ve);
                e.setArguments(children[i].getId());
                throw e;
            }
        }
        return output;
    }

    /**
     * tlq:backup-list-server-backup() as anyElement
     */
    public InputSequence listServerBackup(Object context) throws TLException {
        checkAdminPermission();

        BackupRestore target = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        // Without an argument, the literal name "backup" is passed to listServerBackup.
        return target.listServerBackup((QueryRuntime) context, "backup");
    }

    /**
     * tlq:backup-list-server-backup(xs:string) as anyElement
     */
    public InputSequence listServerBackup(Object context, XSString backupName) throws TLException {
        checkAdminPermission();

        BackupRestore target = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        return target.listServerBackup((QueryRuntime) context, backupName.toString());
    }

    /**
     * tlq:backup-list-server-backup-status(&$content) as element(v )
     */
    public static OutputSequence listServerBackupStatus(OutputSequence output) throws TLException {
        checkAdminPermission();

        // The status elements are written straight into output by TLSBackup's static
        // getBackupStatus.
        TLSBackup.getBackupStatus(output);
        return output;
    }

    /**
     * tlq:backup-list-scheduled-time(&$content) as element(theScheduleTime )
     */
    public static OutputSequence listScheduledTime(OutputSequence output) throws TLException {
        return listScheduledTime(output, null);
    }

    /**
     * tlq:backup-list-scheduled-time(&$content, xs:string) as element(theScheduleTime )
     */
    public static OutputSequence listScheduledTime(OutputSequence output, XSString name) throws TLException {
        checkAdminPermission();

        BackupScheduler scheduler = BackupScheduler.getInstance();
        // A null name is passed through as null to listSchedules; otherwise the name's string form
        // is used.
        scheduler.listSchedules(name == null ? null : name.toString(), output);
        return output;
    }

    /**
     * tlq:backup-next-scheduled-time(xs:dateTime, xs:string) as xs:dateTime?
     */
    public XSDateTime nextScheduledTime(Object context, XSDateTime time, XSString name) throws TLException {
        if (name.isEmpty()) {
            // this is the right semantics not to throw an error when specifying null
            // because it means there is nothing scheduled for that name
            time.makeEmpty();
            return time;
        }
        checkAdminPermission();
        // The loaded backup is not used further; the call serves to throw BackupNotFoundException
        // for an unknown name before the scheduler is asked.
        TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
        BackupScheduler theScheduler = BackupScheduler.getInstance();
        long nextTime = theScheduler.nextScheduledTime(name.toString());
        // Both Long.MAX_VALUE and -1 from the scheduler leave the result empty; any other value is
        // attached as the next time.
        if (nextTime == Long.MAX_VALUE) {
            time.makeEmpty();
        } else if (nextTime == -1) {
            time.makeEmpty();
        } else {
            time.attach(nextTime);
        }
        return time;
    }

    /**
     * tlq:backup-register(xs:integer) as xs:integer
     */
    public XSInteger register(Object context, XSInteger intReturn) throws TLException {
        return register(context, intReturn, null);
    }

    /**
     * tlq:backup-register(xs:integer, xs:string) as xs:integer
     */
    public XSInteger register(Object context, XSInteger intReturn, XSString name) throws TLException {
        checkAdminPermission();
        int returnValue;
        // Mirror of deregister: a null or empty-literal name registers all backups through the
        // scheduler, otherwise only the named one.
        if ((name == null) || (name.equals(""))) {
            BackupScheduler scheduler = BackupScheduler.getInstance();
            returnValue = scheduler.registerAll();
        } else {
            TLSBackup backup = getBackup((QueryRuntime) context, name.toString());
            returnValue = backup.register();
        }
        intReturn.attachInteger(returnValue);

        return intReturn;
    }

    /**
     * tlq:backup-reset-logs() as xs:boolean
     */
    public XSBoolean resetLogs(Object context) throws TLException {
        checkAdminPermission();

        BackupRestore target = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        target.resetLogs((QueryRuntime) context);

        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-resume(xs:string) as xs:boolean
     */
    public XSBoolean resume(Object context, XSString name) throws TLException {
        checkAdminPermission();
        if (!name.isEmpty()) {
            TLSBackup backup;
            backup = getBackup((QueryRuntime) context, name.toString());
            // Resuming is registering again; TRUE is returned even for an empty name, where
            // nothing happens.
            backup.register();
        }
        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-restore(&$content, xs:string) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target) throws TLException {
        // Every restore overload fills the unspecified arguments with null rename, null URIs and
        // evalNode TRUE, then calls the six-argument form.
        return restore(context, output, target, null, null, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, xs:boolean) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, XSBoolean evalNode)
            throws TLException {
        return restore(context, output, target, null, null, evalNode);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, for $uri in ($uris) return xs:string) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, InputSequence uris)
            throws TLException {
        return restore(context, output, target, null, uris, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, for $uri in ($uris) return xs:string, xs:boolean) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, InputSequence uris,
            XSBoolean evalNode) throws TLException {
        return restore(context, output, target, null, uris, evalNode);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, xs:string) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, XSString rename)
            throws TLException {
        return restore(context, output, target, rename, null, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, xs:string, for $uri in ($uris) return xs:string) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, XSString rename,
            InputSequence uris) throws TLException {
        return restore(context, output, target, rename, uris, XSBoolean.TRUE);
    }

    /**
     * tlq:backup-restore(&$content, xs:string, xs:string, for $uri in ($uris) return xs:string, xs:boolean) as xs:string*
     */
    public OutputSequence restore(Object context, OutputSequence output, XSString target, XSString rename,
            InputSequence uris, XSBoolean evalNode) throws TLException {
        assert context != null;

        // On a replicated server, restore is allowed only in publisher mode.
        if (ReplicationImpl.getInstance().isReplicationEnabled() &&
                !ReplicationImpl.getInstance().isInPublisherMode()) {
            throw new RestoreNotSupportedException();
        }

        checkAdminPermission();

        BackupRestore backupRestore = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        List restoredResources = new ArrayList();
        String strUri = "";
        // Only the current item of uris is read here, to test whether it is a file URI.
        if (uris != null) {
            strUri = uris.getTypedValue().toString();
        }
        // A file: URI (any case) with no explicit rename is passed as the rename argument, and
        // restoredResources stays empty. Otherwise the URIs are expanded by buildURIList, which
        // returns an empty list when uris is null.
        if ((strUri.toLowerCase().startsWith("file:/")) && (rename == null)) {
            rename = new XSString(strUri);
        } else {
            restoredResources = buildURIList((QueryRuntime) context, uris);
        }

        List newURIs = backupRestore.restore((QueryRuntime) context, target.toString(), rename == null ? null : rename.toString(), restoredResources, evalNode.getBooleanValue());
        XSString value = new XSString();
        // One XSString is reused: each new URI is attached to it and then stored in output as the
        // next string item.
        for (int i = 0; i < newURIs.size(); i++) {
            value.attach((String) newURIs.get(i));
            output.storeTypedValue(value);
        }

        return output;
    }

    /**
     * tlq:backup-run-server-backup(xs:boolean) as xs:boolean
     */
    public XSBoolean runServerBackup(Object context, XSBoolean useBracp) throws TLException {
        checkAdminPermission();

        BackupRestore target = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        target.runServerBackup((QueryRuntime) context, useBracp.getBooleanValue());

        return XSBoolean.TRUE;
    }

    /**
     * tlq:backup-verify(&$content, xs:string, xs:string) as xs:string*
     */
    public OutputSequence verify(Object context, OutputSequence output, XSString name, XSString tapeName) throws TLException {
        assert context != null;

        // No permission check is made before the verify delegation; the result is written to
        // output only when verify returns false.
        BackupRestore target = BackupRestoreFactory.getInstance()
                .create(getBackupPathaliasName());
        if (!target.verify(name.toString(), tapeName.toString())) {
            XSString value = new XSString();
            value.attach("*** Not implemented ***");
            output.storeTypedValue(value);
        }

        return output;
    }

    private static void setSchedule(TLSBackup backup, InputSequence schedule) throws TLException {
        //noinspection CaughtExceptionImmediatelyRethrown
        try {
            // The true flag is passed unchanged to Schedule.getSchedule. A null parse result
            // leaves the backup's current schedule in place instead of clearing it.
            PolicyScheduleType[] parsedSchedule = Schedule.getSchedule(schedule, true);
            if (parsedSchedule != null) {
                backup.setSchedule(parsedSchedule);
            }
        } catch (ValidationException ve) {
            String errorMsg = "Schedule validation error: " + ve.getMessage();
            TraceLogMessage.error(errorMsg, ve);

            ScheduleValidationException e2 = new ScheduleValidationException(ve);
            e2.setArguments(errorMsg);
            throw e2;
        } catch (MarshalException me) {
            String errorMsg = "Schedule marshal error: " + me.getMessage();
            TraceLogMessage.error(errorMsg, me);

            ScheduleValidationException e2 = new ScheduleValidationException(me);
            e2.setArguments(errorMsg);
            throw e2;
        } catch (TLException e2) {
            ScheduleValidationException e3 = new ScheduleValidationException(e2);
            e3.setArguments(e2.getMessage());
            throw e3;
        }
    }

    // A null schedule is ignored, so callers can pass a parse result straight through without
    // checking it.
    public static void setSchedule(TLSBackup backup, PolicyScheduleType[] schedule) {
        if (schedule != null) {
            backup.setSchedule(schedule);
        }
    }

    // Reads the sequence item by item and keeps the URI strings that carry a database name. A URI
    // without one is handled by host: localhost empties the list and stops, an empty host raises
    // InvalidUriException, and any other host raises BackupLocalException.
    public static List<String> buildURIList(QueryRuntime runtime, InputSequence uris) throws TLException {
        List uriList = new ArrayList();
        if ((uris != null) && !uris.isEmpty()) {
            try {
                // The do/while reads the current item before calling next, so the sequence must
                // already be positioned on its first item when non-empty.
                do {
                    String uriString = uris.getTypedValue().toString();
                    ExternalEntryId entryId = new ExternalEntryId(runtime, uriString);
                    if (entryId.getDatabaseName().getName() == null) {
                        String host = entryId.getHost();
                        if (host.equalsIgnoreCase(LOCALHOST)) {
                            uriList.clear();
                            break;
                        }
                        if (host.length() == 0) {
                            InvalidUriException e = new InvalidUriException();
                            e.setArguments(uriString);
                            throw e;
                        }
                        throw new BackupLocalException();
                    }
                    uriList.add(uriString);
                } while (uris.next());
            } finally {
                // end is called in finally so the sequence is released on the normal path, on the
                // localhost break and on every exception.
                uris.end();
            }
        }

        return uriList;
    }

    // Converts BackupLoadException from BackupManager into BackupNotFoundException with the
    // requested name, the error every function here reports for an unknown backup.
    private TLSBackup getBackup(QueryRuntime qr, String name) throws TLException, BackupNotFoundException {
        TLSBackup backup;
        try {
            backup = BackupManager.getInstance().create(qr, name, getBackupPathaliasName());
        } catch (BackupLoadException ble) {
            BackupNotFoundException e = new BackupNotFoundException();
            e.setArguments(name);
            throw e;
        }

        return backup;
    }

    // Translates the security layer's AccessControlException into the module's own
    // BackupPermissionDeniedException.
    public static void checkAdminPermission() throws BackupPermissionDeniedException {
        try {
            TLSPermission.checkAdminPermission();
        } catch (AccessControlException ace) {
            throw new BackupPermissionDeniedException();
        }
    }

    // Resolves each URI in order and returns the ExternalEntryIds. The first resolution failure
    // stops the loop and is reported as a missing collection or missing database, depending on the
    // URI's shape.
    public static List<ExternalEntryId> validateURIs(QueryRuntime qr, List<String> uris) throws TLException {
        InternalEntryId iid = null;
        ExternalEntryId eid;
        String uriString = null;
        List retVal = new ArrayList();
        try {
            for (String uri : uris) {
                uriString = uri;
                eid = new ExternalEntryId(qr, uri);
                iid = new InternalEntryId(eid);
                retVal.add(eid);
            }
        } catch (ExternalEntryIdResolutionException eie) {
            assert uriString != null : "Resolution failure must follow binding to next from the iterator.";

            int startOfDatabaseName = "tig:///".length();
            int indexOfFirstSeparator = uriString.indexOf('/', startOfDatabaseName);
            if (indexOfFirstSeparator > 0)
                throw new BackupCollectionNotFoundException(uriString);

            else
                throw new BackupDatabaseNotFoundException(uriString);
        }
        return retVal;
    }

    /*
        Removes duplicate URIs and collection URIs whose database is already listed as a database URI.
     */
    public static List<String> eliminateOverlapURIs(List<ExternalEntryId> uriList) throws TLException {
        // Example: [db1/c1, db1, db2/c2, db2/c2] gives [db1, db2/c2]. Pass 0 records db1, and pass
        // 1 drops db1/c1 because its database is listed and keeps db2/c2 once. Database URIs
        // always precede collection URIs in the result.
        List distinctDatabaseNames = new ArrayList();
        List distinctCollectionNames = new ArrayList();
        List result = new ArrayList();

        // Loop guarantees all possible databasenames get collected first before checking for a matching collection
        for (int index = 0; index < 2; index++) {
            for (ExternalEntryId externalEntryId : uriList) {
                String databaseName = externalEntryId.getDatabaseName().getName();
                String collectionName = externalEntryId.getCollectionName().getName();
                if (databaseName == null) {
                    InvalidUriException e = new InvalidUriException();
                    e.setArguments(externalEntryId.toString());
                    throw e;
                }
                // Database URIs are added only in pass 0; in pass 1 their names are already
                // recorded, so they are not added again.
                if (collectionName == null) {
                    // processing database URIs
                    if (distinctDatabaseNames.indexOf(databaseName) == -1) {
                        distinctDatabaseNames.add(databaseName);
                        result.add(externalEntryId.toString());
                    }
                } else {
                    // processing collection URIs. And at this stage we know that each and all distinct database are captured
                    if ((index == 1) && (distinctDatabaseNames.indexOf(databaseName) == -1)) {
                        String fullCollectionName = databaseName + '/' + collectionName;
                        if (distinctCollectionNames.indexOf(fullCollectionName) == -1) {
                            distinctCollectionNames.add(fullCollectionName);
                            result.add(externalEntryId.toString());
                        }
                    }
                }
            }
        }
        return result;
    }

    // Returns the text after the last '/' of the backup location, e.g. "data/store/backups" gives
    // "backups". With no '/', lastIndexOf gives -1 and the whole string is returned.
    private String getBackupPathaliasName() {
        String location = ((AbstractNativeDataSource) m_dataSource).getBackupLocation();
        return location.substring(location.lastIndexOf('/') + 1);
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        // Because T is erased, this cast is unchecked and the original throwable, checked or not,
        // propagates without being wrapped or declared; the method never returns.
        throw (T) exception;
    }
}
