package com.drabenix.server.backup.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.admin.AdminURL;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;

/**
 * Writes three linked records under the "dm" database: a devices record, a backup record that
 * refers to it, and a task record that refers to the backup.
 */
public class TLXBackup {

	/**
	 * Attribute ids handed to BackupRecordWriter for each record kind. Each list must match the
	 * record class it is written with.
	 */
	protected static final int[] BACKUP_ATTRIBUTES = { 1, 2, 3, 25, 26, 27, 30, 31, 33, 34, 35, 45 };

	protected static final int[] DEVICES_ATTRIBUTES = { 25, 26, 27, 29, 30, 31, 32, 35 };

	protected static final int[] TASKS_ATTRIBUTES = { TasksConstants.COMMENT, TasksConstants.SERVERNAME,
			TasksConstants.STATUS, TasksConstants.DAY_OF_WEEK, TasksConstants.TIME_OF_DAY, TasksConstants.RECURRENCE,
			TasksConstants.INSTANCES, TasksConstants.THREAD_PRIORITY, TasksConstants.ERROR_ACTION,
			TasksConstants.COMPONENT, TasksConstants.ACTION_ATTR, TasksConstants.ACCOUNT_ATTR,
			TasksConstants.COLLECTION_ATTR, TasksConstants.DEVICE_ATTR, TasksConstants.CATALOG_ATTR,
			TasksConstants.BACKUPID_ATTR };

	private static final String DM_DATABASE = "dm";
	private static final String BACKUP_COLLECTION = "backup";
	private static final String TASKS_COLLECTION = "tasks";

	private static final String BACKUP_CONTAINER = "backup";
	private static final String DEVICES_CONTAINER = "devices";
	private static final String TASKS_CONTAINER = "tasks";

	protected String m_backupTargetLocation;

	private String m_backupType;
	private BackupSchedule m_scheduler;

	private String m_backupName;

	/**
	 * @param backupName
	 * @param adminUrl
	 * @param backupType
	 * @param scheduler
	 * @throws TLException
	 */
	public TLXBackup(String backupName, String adminUrl, String backupType, BackupSchedule scheduler)
			throws TLException {
		this.m_backupName = backupName;
		this.m_backupType = backupType;
		// Runs before the admin URL is parsed, so an unrecognized type throws before any path
		// alias lookup. A null type is also rejected, because equalsIgnoreCase(null) returns
		// false.
		validateRequestBackupType();
		this.m_scheduler = scheduler;
		obtainBackupTargetLocation(adminUrl);
	}

	/**
	 * @return backup target location
	 * @throws TLException if could not backup
	 */
	public String proceed() throws TLException {
		// The order is fixed because each write needs the document id returned by the one before
		// it (device, then backup, then task). If a later write throws, the records already
		// inserted are not removed here.
		Id deviceId = writeDevicesRecord();
		Id backupId = writeBackupRecord(deviceId);
		writeTasksRecord(backupId);

		return m_backupTargetLocation;
	}

	/**
	 * @return Id
	 * @throws TLException if could not write device record
	 */
	private Id writeDevicesRecord() throws TLException {
		InternalEntryId devicesEntryId = getDmBackupInternalEntryId();

		new BackupRecordWriter(DEVICES_ATTRIBUTES)
				.insert(new TLDevicesRecord(devicesEntryId, DEVICES_CONTAINER, m_backupTargetLocation));

		// The document id is read after the insert and passed on as the link for the next record.
		return devicesEntryId.getDocumentId();
	}

	/**
	 * @param deviceId
	 * @return Id
	 * @throws TLException if could not write backup record
	 */
	private Id writeBackupRecord(Id deviceId) throws TLException {
		InternalEntryId backupEntryId = getDmBackupInternalEntryId();

		new BackupRecordWriter(BACKUP_ATTRIBUTES).insert(new TLBackupRecord(backupEntryId, BACKUP_CONTAINER,
				m_backupTargetLocation, m_backupType, deviceId, 0L));

		return backupEntryId.getDocumentId();
	}

	/**
	 * @param backupId
	 * @return Id
	 * @throws TLException if could not write task record
	 */
	private Id writeTasksRecord(Id backupId) throws TLException {
		InternalEntryId taskEntryId = getDmTasksInternalEntryId();

		new BackupRecordWriter(TASKS_ATTRIBUTES)
				.insert(new TLTasksRecord(taskEntryId, TASKS_CONTAINER, m_backupTargetLocation, m_scheduler, backupId));

		return taskEntryId.getDocumentId();
	}

	/**
	 * @return backup Id
	 * @throws TLException if could not generate internal entry id
	 */
	protected static InternalEntryId getDmBackupInternalEntryId() throws TLException {
		return new InternalEntryId(DM_DATABASE, BACKUP_COLLECTION);
	}

	/**
	 * @return task Id
	 * @throws TLException if could not generate internal entry id
	 */
	protected static InternalEntryId getDmTasksInternalEntryId() throws TLException {
		return new InternalEntryId(DM_DATABASE, TASKS_COLLECTION);
	}

	/**
	 * @param adminUrl
	 * @throws TLException if could not get backup target location
	 */
	private void obtainBackupTargetLocation(String adminUrl) throws TLException {
		AdminURL url = new AdminURL(adminUrl);
		PathAlias pathAlias = PathAliasInstanceFactory
				.getPathAlias(PathAliasNameInstanceFactory.getName(url.getDocumentName()));
		// Target is the alias path, a "/", and the backup name. For example, path "/data/bk" with
		// name "nightly" gives "/data/bk/nightly".
		StringBuffer targetLocation = new StringBuffer(pathAlias.getPath());
		targetLocation.append("/").append(m_backupName);
		m_backupTargetLocation = targetLocation.toString();
	}

	/**
	 * @throws TLException if request backup type not recognized
	 */
	private void validateRequestBackupType() throws TLException {
		// Only the first two BACKUP_TYPE entries are accepted, compared without regard to case.
		if ((!BackupConstants.BACKUP_TYPE[0].equalsIgnoreCase(m_backupType))
				&& (!BackupConstants.BACKUP_TYPE[1].equalsIgnoreCase(m_backupType))) {
			BackupErrorException e = new BackupErrorException();
			e.setArguments("Unrecognized the backup type request = " + m_backupType + " . Expected \"F\" or \"I\"");
			throw e;
		}
	}

}
