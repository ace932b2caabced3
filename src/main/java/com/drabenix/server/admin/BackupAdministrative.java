/*
 * Static entry points for server backups. Each method first checks that the caller is an admin,
 * then either runs a backup, rewrites a backup's name, description and path alias, or exposes the
 * backup list or backup status. The two list methods return these as proxied input sequences typed
 * by the runtime's virtual schema definition.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupWriteAuthorizationException;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.BackupRestoreFactory;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.backup.TLSBackupProvider;
import com.drabenix.server.backup.TLSBackupStatusProvider;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;

import java.util.Arrays;

public class BackupAdministrative extends TLSAdministrative {
    public static boolean runBackupNow(QueryRuntime runtime, boolean full) throws TLException {
        // Non-admin callers get BackupWriteAuthorizationException before any backup object is
        // created.
        if (!TLSPermission.isAdminUser())
            throw new BackupWriteAuthorizationException();
        TLSBackup backup = BackupManager.getInstance().create(runtime);
        // For example, true selects FULL and false selects INCREMENTAL.
        BackupType type = full ? BackupType.FULL : BackupType.INCREMENTAL;
        // The backup runs on a single-element list holding this backup's URI. Any failure surfaces
        // as an exception, so the method only ever returns true.
        BackupRestoreFactory.getInstance().create().backup(runtime,
                Arrays.asList(backup.getUri()), "backup", type, false, false);
        return true;
    }

    public static InputSequence listServerBackup(QueryRuntime runtime) {
        TLSPermission.checkAdminPermission();
        return new ProxiedIOSequence(runtime, new TLSBackupProvider(),
                (GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition());
    }

    /**
     * Builds a fresh backup from the manager, sets three fields on it and then writes it.
     */
    public static boolean alterServerBackup(QueryRuntime runtime, String name,
                                            String description, String pathAlias, String precedence, boolean full)
            throws TLException {
        TLSPermission.checkAdminPermission();
        TLSBackup bkup = BackupManager.getInstance().create(runtime);
        bkup.setName(name);
        bkup.setDescription(description);
        bkup.setPathAlias(pathAlias);
        bkup.write();
        return true;
    }

    public static InputSequence listServerBackupStatus(QueryRuntime runtime) {
        TLSPermission.checkAdminPermission();
        return new ProxiedIOSequence(runtime, new TLSBackupStatusProvider(),
                (GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition());
    }

}
