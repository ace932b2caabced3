/*
 * Custom function that rewrites the server backup schedule with a new day of week, after an admin
 * permission check. It takes two string arguments by 0-based index: the day name first, then the
 * backup type name. Both are parsed at bind time, so a bad value fails before execute runs. It
 * returns boolean true once the backup has been written and re-registered.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.InvalidBackupTypeException;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.DayOfWeek;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

public class AlterTLSBackupSchedule extends AbstractCustomFunctionAdapter {

	public static final String FUNCTION_NAME = "alter-server-backup-schedule";

	private DayOfWeek m_dayOfWeek;

	private BackupTypes m_backupType;

	@Override
	public void addStringParameter(QueryRuntime queryRuntime, int index, String value)
			throws TLException {
		// Index 0 is parsed through DayOfWeek.getDayOfWeek. Index 1 goes through enum valueOf,
		// which needs an exact constant name; its IllegalArgumentException becomes an
		// InvalidBackupTypeException carrying the rejected text. Any other index throws.
		switch (index) {
		case 0:
			m_dayOfWeek = DayOfWeek.getDayOfWeek(value);

			break;
		case 1:
			try {
				m_backupType = BackupTypes.valueOf(value);
			} catch (IllegalArgumentException e) {
				InvalidBackupTypeException invalidBackupTypeException = new InvalidBackupTypeException(
						e);

				invalidBackupTypeException.setArguments(value);

				throw invalidBackupTypeException;
			}

			break;
		default:
			CustomFunctionException customFunctionException = new CustomFunctionException();
			customFunctionException
					.setArguments("Invalid index. Expected value = 0, 1. But found = "
							+ index);
			throw customFunctionException;
		}
	}

	public void execute(QueryRuntime queryRuntime, OutputSequence sequence)
			throws TLException {
		// The permission check comes first, so a non-admin caller causes no write and no
		// re-registration.
		TLSPermission.checkAdminPermission();

		TraceLogMessage
				.info("Executing custom function 'alter-backup-schedule'. "
						+ "DayofWeek: " + m_dayOfWeek + " BackupType: "
						+ m_backupType);

		// The day is written before the backup is deregistered and registered again.
		TLSBackup backup = BackupManager.getInstance().create(queryRuntime);
		backup.write(m_dayOfWeek);
		backup.deRegister();
		backup.register();

		sequence.storeTypedValue(XSBoolean.TRUE);
		sequence.setComplete();
	}
}
