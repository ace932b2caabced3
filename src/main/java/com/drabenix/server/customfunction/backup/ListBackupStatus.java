/*
 * Admin-only custom function that has TLSBackup write the backup status records into the output
 * sequence, then marks the sequence complete.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class ListBackupStatus extends AbstractCustomFunctionAdapter {

	 public static final String FUNCTION_NAME = "list-server-backup-status";

	 @Override
	 public void execute(QueryRuntime queryRuntime, OutputSequence sequence)
	 throws TLException {
		 // The check runs first, so nothing is written to the sequence for a non-admin.
		 TLSPermission.checkAdminPermission();

		 TLSBackup.getBackupStatus(sequence);

		 sequence.setComplete();
	 }
}
