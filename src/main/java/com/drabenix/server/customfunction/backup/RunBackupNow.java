/*
 * Admin-only custom function that starts an immediate backup of the server backup's URI and
 * returns boolean true. A single boolean argument chooses between a full and an incremental
 * backup.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupWriteAuthorizationException;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.BackupRestoreFactory;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.util.Arrays;

public class RunBackupNow extends AbstractCustomFunctionAdapter {
	public static final String FUNCTION_NAME = "run-server-backup";

	private boolean m_isFullBackup;

	/**
	 * The index is not consulted, so the last boolean bound sets the full-or-incremental choice.
	 */
	@Override
	public void addBooleanParameter(int index, boolean value)
			throws TLException {
		// 0-based
		// 0 full_backup
		m_isFullBackup = value;
	}

	@Override
	public void execute(QueryRuntime queryRuntime, OutputSequence sequence)
			throws TLException {

		// A non-admin caller gets BackupWriteAuthorizationException here, instead of the
		// checkAdminPermission call used by the other backup functions.
		if (!TLSPermission.isAdminUser()) {
			throw new BackupWriteAuthorizationException();
		}

		TLSBackup backup = BackupManager.getInstance().create(queryRuntime);

		// The backup is given a one-element list holding the backup's URI. A bound true selects
		// FULL; false, or no boolean bound at all (the field defaults to false), selects
		// INCREMENTAL.
		BackupRestoreFactory.getInstance().create().backup(queryRuntime,
				Arrays.asList(backup.getUri()),
				"backup",
				m_isFullBackup ? BackupType.FULL : BackupType.INCREMENTAL,
				false, false);

		// store boolean true
		sequence.storeTypedValue(new XSBoolean("true".toCharArray(), 0, 4));
		sequence.setComplete();
	}

}
