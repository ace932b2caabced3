/*
 * Wraps one backup descriptor from the backup collection together with a backup device and the
 * device path resolved from the backup's path alias. The constructor loads the descriptor first,
 * because both the name and the path alias used for resolution are read from it. It then resolves
 * the path and creates the device. The name and path-alias setters recompute m_backupPath and hand
 * it to the device, while write() persists the device and then the descriptor. The run methods
 * push the current path into the device before starting a RunNowBackup, and repair() rebuilds the
 * backup's record, task and run-now entry inside one internal transaction.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupCommitException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.BackupException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.UnableToRenameBackupPathaliasWhileBackupIsRunningException;
import com.drabenix.error.server.UnableToRenameBackupWhileItIsRunningException;
import com.drabenix.server.backup.device.BackupTapeList;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.BackupLogType;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.notification.backup.BackupStatusReport;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

import org.exolab.castor.types.Time;

/**
 * Couples a stored backup descriptor with a backup device whose path is resolved from the backup's
 * path alias. The path is computed at construction and again when the name or path alias changes,
 * and kept in m_backupPath.
 */
public class TLSBackup
{
	private final QueryRuntime m_queryRuntime;
	private TLSBackupDescriptor m_backupDescriptor;
	private TLXBackupDevice m_backupDevice;
	/**
	 * False means this object is used for a restore: it is passed as the negated isRestore flag
	 * when the path is resolved.
	 */
	private final boolean m_isBackup;
	private final boolean m_isFull;
	private String m_backupPath;
	private Id m_backupDocumentId;
	/**
	 * When null, the plain descriptor name is used in path resolution instead; see
	 * getNameWithTimeStamp().
	 */
	private final String m_backupNameWithDateTimeStamp;
	/**
	 * Consulted only when the loaded descriptor has no path alias of its own.
	 */
	private final String m_explicitBackupPathaliasName; // willbe null
	// for scheduled 
	// backups.

	protected TLSBackup(final QueryRuntime queryRuntime) throws BackupLoadException
	{
		// Id.NO_ID makes the descriptor fall back to its default "backup" document; the object is
		// a full backup with no timestamped name and no explicit alias.
		this (queryRuntime, Id.NO_ID, null, true, true, null);
	}

	protected TLSBackup(final QueryRuntime queryRuntime, final String backupName) throws TLException
	{
		// The name identifies a document in the backup collection, and any failure building that
		// id surfaces as a TLException.
		this (queryRuntime, new DocumentId(CollectionId.BACKUP_COLLECTION, backupName), null, true, true, null);
	}

	protected TLSBackup(final QueryRuntime queryRuntime, final String backupName, final String pathaliasName) throws TLException
	{
		this (queryRuntime, new DocumentId(CollectionId.BACKUP_COLLECTION, backupName), null, true, true, pathaliasName);
	}

	protected TLSBackup(final QueryRuntime queryRuntime, final Id backupDocumentId, String pathaliasName) throws TLException
	{
		this (queryRuntime, backupDocumentId, null, true, true, pathaliasName);
	}

	/**
	 * @param queryRuntime
	 * @param backupDocumentId
	 * @throws BackupLoadException
	 */
	protected TLSBackup(final QueryRuntime queryRuntime, final Id backupDocumentId, String backupNameWithDateTimeStamp,
			boolean isBackup, boolean isFull, String pathaliasName) throws BackupLoadException
	{
		m_queryRuntime = queryRuntime;
		m_backupDocumentId = backupDocumentId;
		m_backupNameWithDateTimeStamp = backupNameWithDateTimeStamp;
		m_isBackup = isBackup;
		m_isFull = isFull;
		m_explicitBackupPathaliasName = pathaliasName;

		try
		{
			// The descriptor must exist before the next two lines, since getPathAlias() and
			// getName() both read from it.
			m_backupDescriptor = new TLSBackupDescriptor(m_queryRuntime, m_backupDocumentId);
			m_backupPath = buildBackupPathFromPathAlias(getPathAlias(), !m_isBackup, m_isFull);

			String deviceName = this.getName() + "_device";
			m_backupDevice = new TLXBackupDevice(m_backupPath, deviceName);
		}
		catch (BackupErrorException e)
		{
			// A path-resolution failure is rewrapped as a load failure that carries the backup
			// name.
			final BackupLoadException exception = new BackupLoadException(e);
			exception.setArguments(this.getName());
			throw exception;
		}
	}

	/**
	 * Lets a caller resolve the path with restore/full flags other than this object's own, without
	 * touching m_backupPath or the device.
	 */
	public String buildBackupPathFromPathAlias(boolean isRestore, boolean isFullBackup) throws BackupErrorException
	{
		return buildBackupPathFromPathAlias(getPathAlias(), isRestore, isFullBackup);
	}

	/**
	 * Take care of resolving any path aliases.
	 * 
	 * @param pathAlias
	 * @return
	 * @throws BackupErrorException
	 */
	private String buildBackupPathFromPathAlias(final String pathAlias) throws BackupErrorException
	{
		// Uses this object's own flags: for example m_isBackup false and m_isFull true resolves a
		// full-backup restore path.
		return buildBackupPathFromPathAlias(pathAlias, !m_isBackup, m_isFull);
	}

	private String buildBackupPathFromPathAlias(final String pathAlias, boolean isRestore, boolean isFullBackup)
			throws BackupErrorException
	{
		try
		{
			// The file part of the path is built from the timestamped name when one was supplied,
			// so two runs with different stamps get different paths; any exception, including
			// runtime ones, is rewrapped with the alias name.
			return (new BackupPathAlias(m_queryRuntime, PathAliasNameInstanceFactory.getName(pathAlias),
					getNameWithTimeStamp(), isRestore, isFullBackup)).getBackupPathAndFile();
		}
		catch (Exception e)
		{
			final BackupErrorException exception = new BackupErrorException(e);
			exception.setArguments("Unable to read path alias named [" + pathAlias + "]");
			throw exception;
		}
	}

	public PolicyScheduleType[] getSchedule() throws BackupErrorException
	{
		return m_backupDescriptor.getSchedule();
	}

	public static void getBackupStatus(final OutputSequence results) throws TLException
	{
		(new BackupTapeList(results)).serialize();
		// The sequence is marked complete only after the tape list has been serialized into it.
		results.setComplete();
	}

	public String getDevicePath() throws BackupErrorException
	{
		// Returns the path cached at construction or at the last name or alias change; it is not
		// resolved again here.
		return m_backupPath;
	}

	public String getDecoratedDevicePath() throws BackupErrorException
	{
		// Derived from the backup record keyed by the descriptor name, independently of
		// m_backupPath.
		return new TLXBackupRecord(m_backupDescriptor.getName()).getDecoratedDevicePath();
	}

	public String getDescription() throws BackupErrorException
	{
		return m_backupDescriptor.getDescription();
	}

	public Id getBackupDocumentId()
	{
		return m_backupDocumentId;
	}

	public String getName()
	{
		return m_backupDescriptor.getName();
	}

	private String getNameWithTimeStamp()
	{
		// A backup built with an explicit timestamped name resolves its path with that name;
		// otherwise the stored descriptor name is used.
		if (m_backupNameWithDateTimeStamp == null)
		{
			// for scheduled backup
			return m_backupDescriptor.getName();
		}
		else
		{
			return m_backupNameWithDateTimeStamp;
		}

	}

	public String getPathAlias()
	{
		// The descriptor's own alias takes precedence: if it names one alias and an explicit alias
		// was also passed in, the descriptor's wins.
		String pathaliasName = m_backupDescriptor.getPathAlias();
		if (pathaliasName == null)
		{
			// for explicit backup, pathname will be provided
			pathaliasName = m_explicitBackupPathaliasName;
		}

		return pathaliasName;
	}

	/**
	 * Writes the backup descriptor to the given output sequence.
	 * 
	 * @param queryRuntime
	 * @param results
	 * @throws BackupErrorException
	 */
	public void read(final QueryRuntime queryRuntime, final OutputSequence results) throws BackupErrorException
	{
		m_backupDescriptor.read(queryRuntime, results);
	}

	private static void beginInternalTransaction() throws TLException
	{
		InternalTransactionHandler.getInstance().begin();
	}

	private static void commitInternalTransaction() throws TLException
	{
		try
		{
			InternalTransactionHandler.getInstance().commit();
		}
		catch (final RollbackException e)
		{
			throw new BackupCommitException(e);
		}
		catch (final HeuristicMixedException e)
		{
			throw new BackupCommitException(e);
		}
		catch (final HeuristicRollbackException e)
		{
			throw new BackupCommitException(e);
		}
	}

	public void repair() throws BackupErrorException, TLException
	{
		// The deletes and the save run in one transaction, so a failure in any of them is rolled
		// back together.
		beginInternalTransaction();
		try
		{
			final String backupName = getName();
			(new TLXBackupRecord(backupName)).delete();
			(new TLXBackupTask(backupName)).delete();
			// The replacement run-now entry is built from the current full flag, name and alias,
			// with no restore contexts.
			final RunNowBackup rnb = new RunNowBackup(m_isFull, getName(), getPathAlias(), null, null, "", true);
			rnb.save();
		}
		catch (final TLException | RuntimeException e)
		{
			rollbackInternalTransaction();
			throw e;
		}
		// Reached only when all three steps succeeded; commit failures surface as
		// BackupCommitException.
		commitInternalTransaction();
	}

	private static void rollbackInternalTransaction()
	{
		try
		{
			InternalTransactionHandler.getInstance().rollback();
		}
		catch (final Exception e)
		{
			// The original failure is reported to the caller.
		}
	}

	public void run(boolean isFull) throws BackupErrorException
	{
		// The run-now entry is created before the device is updated, and the device must carry the
		// current path before rnb.run() starts.
		RunNowBackup rnb = createOrUpdateRunNowBackup(isFull, false);
		setDevicePath();
		rnb.run();
	}

	public void run(List<RestoreContext> cList, Id cancelKey, String pathaliasName) throws BackupErrorException,
			TLException
	{
		// The device path is pushed before the restore-capable run starts, so the run sees the
		// path derived from the current name and alias.
		setDevicePath();
		RunNowBackup rnb = new RunNowBackup(m_isFull, getName(), getPathAlias(), cList, cancelKey, pathaliasName,
				m_isBackup);
		rnb.run();
	}

	private RunNowBackup createOrUpdateRunNowBackup(boolean isFull, boolean isRestore) throws BackupErrorException
	{
		return new RunNowBackup(isFull, getName(), getPathAlias(), "", isRestore);
	}

	public void setDescription(final String value)
	{
		m_backupDescriptor.setDescription(value);
	}

	public void setStartTime(final Time startTime)
	{
		m_backupDescriptor.setStartTime(startTime);
	}

	private void setDevicePath() throws BackupErrorException
	{
		try
		{
			// Sets the path and then persists the device; any TLException from either step becomes
			// a BackupErrorException.
			m_backupDevice.setPath(m_backupPath);
			m_backupDevice.update();
		}
		catch (TLException e)
		{
			throw new BackupErrorException(e);
		}
	}

	public void setName(final String name) throws TLException
	{
		final String existingName = m_backupDescriptor.getName();
		// The check applies only to a real rename: a null current name or an unchanged name skips
		// the active-backup test.
		if (existingName != null && !existingName.equals(name) && BackupStatusReport.isActive(existingName))
		{
			throw new UnableToRenameBackupWhileItIsRunningException(existingName, name);
		}

		m_backupDescriptor.setName(name);

		// The device path must always reflect the current name.
		m_backupPath = buildBackupPathFromPathAlias(getPathAlias());
		// This changes only the in-memory device; it is persisted by write() or by the update done
		// before a run.
		m_backupDevice.setPath(m_backupPath);
	}

	public void setPathAlias(final String name) throws BackupException
	{
		// The check uses the current name, so an alias change is refused while that backup is
		// reported active.
		if (BackupStatusReport.isActive(m_backupDescriptor.getName()))
		{
			final UnableToRenameBackupPathaliasWhileBackupIsRunningException exception = new UnableToRenameBackupPathaliasWhileBackupIsRunningException();
			exception.setArguments(m_backupDescriptor.getPathAlias(), name);
			throw exception;
		}

		try
		{
			// Nothing is assigned until the new alias resolves, so a failed resolution leaves the
			// path, device and descriptor unchanged.
			m_backupPath = buildBackupPathFromPathAlias(name);
			m_backupDevice.setPath(m_backupPath);
			// The descriptor alias is updated last, after the path and device already reflect it.
			m_backupDescriptor.setPathAlias(name);
		}
		catch (TLException e)
		{
			final BackupErrorException exception = new BackupErrorException(e);
			exception.setArguments("Error occurred while resolving path alias [" + name + "]");
			throw exception;
		}
	}

	public void setSchedule(final PolicyScheduleType[] policyScheduleTypeArray)
	{
		m_backupDescriptor.setSchedule(policyScheduleTypeArray);
	}

	public void write() throws TLException
	{
		// The device is persisted before the descriptor, so a failure in the device update leaves
		// the stored descriptor untouched.
		m_backupDevice.update();
		m_backupDescriptor.write(m_queryRuntime);
	}

	public void write(final DayOfWeek subscriberDay) throws TLException
	{
		m_backupDevice.update();
		m_backupDescriptor.write(m_queryRuntime);
	}

	public void setUri(String[] uris)
	{
		m_backupDescriptor.setUri(uris);
	}

	public String[] getUri()
	{
		return m_backupDescriptor.getUri();
	}

	public String getUri(int index)
	{
		// The index must be within the descriptor's URI array, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		return m_backupDescriptor.getUri()[index];
	}

	/**
	 * Registers the active schedules of this backup.
	 * 
	 * @return
	 * @throws TLException
	 */
	public int register() throws TLException
	{
		// Returns the descriptor's total schedule count, which may be larger than the number
		// actually registered.
		return m_backupDescriptor.register();
	}

	public int deRegister() throws TLException
	{
		return m_backupDescriptor.deRegister();
	}

	public void delete() throws TLException
	{
		m_backupDescriptor.delete(m_queryRuntime);
	}

	public BackupDescriptor getBackDescriptor()
	{
		return m_backupDescriptor.getBackupDescriptor();
	}

	public BackupLogType[] getBackupLog()
	{
		return m_backupDescriptor.getBackupLog();
	}

	public void setBackupLog(BackupLogType[] backupLogArray)
	{
		m_backupDescriptor.setBackupLog(backupLogArray);
	}

	public void addLog(BackupLogType backupLog)
	{
		m_backupDescriptor.addBackupLog(backupLog);
	}

}
