/*
 * Rewrites the stored backup descriptor from four positional string arguments. Arguments arrive
 * first through addStringParameter and are kept in fields; execute then consumes them. That run
 * checks admin rights, deregisters the current backup, applies the new name, description, path
 * alias and start time, persists it, registers it again and reports true. A start time of
 * "00:00:00" is swapped for "00:00:01" before parsing.
 */
package com.drabenix.server.customfunction.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.server.backup.BackupManager;
import com.drabenix.server.backup.TLSBackup;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.text.ParseException;

import org.exolab.castor.types.Time;

public class UpdateBackup extends AbstractCustomFunctionAdapter {
	/**
	 * This is the start time that a caller passes to mean no scheduled time.
	 */
	private static final String NOSET_TIME_BACKUP_SCHEDULE = "00:00:00";
	/**
	 * This replacement value is stored instead of "00:00:00", so the schedule is never saved as
	 * exactly midnight.
	 */
	private static final String DISABLE_RUNNOW_BACKUP_SCHEDULE = "00:00:01";

	public static final String FUNCTION_NAME = "alter-server-backup";

	private String m_name;
	private String m_description;
	private String m_pathAlias;
	private String m_startTime;

	public UpdateBackup() {
	}

	@Override
	public void addStringParameter(QueryRuntime runtime, int index, String value) throws TLException {
		// The argument position selects the field: 0 is the name, 1 the description, 2 the path
		// alias and 3 the start time. Any other index throws a CustomFunctionException. Fields
		// never set stay null and are passed on as null in execute.
		switch (index) {
		case 0:
			m_name = value;
			break;
		case 1:
			m_description = value;
			break;
		case 2:
			m_pathAlias = value;
			break;
		case 3:
			m_startTime = value;
			break;
		default:
			CustomFunctionException exception = new CustomFunctionException();
			exception.setArguments("Invalid index. Expected value = 0, 1. But found = " +
					index);
			throw exception;
		}
	}

	public void execute(QueryRuntime runtime, OutputSequence ostm) throws TLException {
		// The admin check runs before the descriptor is touched, so a non-admin caller fails with
		// the backup state unchanged.
		TLSPermission.checkAdminPermission();

		TLSBackup tlsBackup = BackupManager.getInstance().create(runtime);
		// The backup is deregistered before its fields change. It is registered again only after
		// write succeeds.
		tlsBackup.deRegister();

		tlsBackup.setName(m_name);
		tlsBackup.setDescription(m_description);
		tlsBackup.setPathAlias(m_pathAlias);
		// The substitution must happen before parsing. For example, "00:00:00" becomes "00:00:01",
		// and that value is then parsed into a Time.
		adjustStaringTime();
		try {
			tlsBackup.setStartTime(new Time(m_startTime));
		} catch (ParseException e) {
			// A malformed time string surfaces as a TLException that wraps the ParseException. In
			// that case write and register are not reached.
			throw new TLException(e);
		}
		tlsBackup.write();
		tlsBackup.register();

		// The result is always true when execution gets this far. Any failure is reported by an
		// exception instead.
		ostm.storeTypedValue(XSBoolean.TRUE);
		ostm.setComplete();
	}

	private void adjustStaringTime() {
		if(NOSET_TIME_BACKUP_SCHEDULE.equals(m_startTime)) {
			m_startTime = DISABLE_RUNNOW_BACKUP_SCHEDULE;
		}
	}
}
