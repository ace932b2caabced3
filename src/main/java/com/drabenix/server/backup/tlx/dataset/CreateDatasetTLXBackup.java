package com.drabenix.server.backup.tlx.dataset;

import com.drabenix.error.TLException;
import com.drabenix.server.backup.tlx.BackupRecordWriter;
import com.drabenix.server.backup.tlx.BackupSchedule;
import com.drabenix.server.backup.tlx.TLBackupRecord;
import com.drabenix.server.backup.tlx.TLDevicesRecord;
import com.drabenix.server.backup.tlx.TLXBackup;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;

/**
 * Seeds fixed records instead of generated ones: one device "backup_device", then eight backup
 * records, each with its own task.
 */
public class CreateDatasetTLXBackup extends TLXBackup {

	/**
	 * These ids are also the keys of CreateDatasetTLXTasksRecord.scheduleMap. The two lists must
	 * stay in step, or a task falls back to day "0".
	 */
	private static final String[] RECORD_IDS = { "runNow", "sunday", "monday", "tuesday", "wednesday", "thursday",
			"friday", "saturday" };

	/**
	 * @param backupName
	 * @param adminUrl
	 * @param backupType
	 * @param scheduler
	 * @throws TLException if invalid backup name or admin url
	 */
	public CreateDatasetTLXBackup(String backupName, String adminUrl, String backupType, BackupSchedule scheduler)
			throws TLException {
		super(backupName, adminUrl, backupType, scheduler);
	}


	/**
	 * @return String
	 * @throws TLException if unable to write a record
	 */
	@Override
	public String proceed() throws TLException {
		Id deviceId = writeDefaultDevicesRecord();
		writeDefaultBackupRecords(deviceId);

		return m_backupTargetLocation;
	}

	/**
	 * @return Id
	 * @throws TLException if unable to write a device record
	 */
	private Id writeDefaultDevicesRecord() throws TLException {
		InternalEntryId deviceEntryId = getDmBackupInternalEntryId();

		System.out.println("\t*** Create backup device: dm,"
				+ deviceEntryId.getCollectionId() + "," + "devices" + "," + "backup_device");

		// A fixed document id replaces the one the entry was created with, so every run targets
		// the same ids.
		deviceEntryId.setDocumentId(new DocumentId(deviceEntryId.getCollectionId(), "backup_device"));

		new BackupRecordWriter(DEVICES_ATTRIBUTES)
				.insert(new TLDevicesRecord(deviceEntryId, "devices", m_backupTargetLocation));

		return deviceEntryId.getDocumentId();
	}

	/**
	 * @param deviceId
	 * @throws TLException if unable to write backup records
	 */
	private void writeDefaultBackupRecords(Id deviceId) throws TLException {
		// One entry id is reused for all eight records. Its document id is reset at the top of
		// each pass, before the insert and before it is read for the task.
		InternalEntryId backupEntryId = getDmBackupInternalEntryId();

		for (int i = 0; i < RECORD_IDS.length; i++) {
			System.out.println("\t*** Create backup record: dm,"
					+ backupEntryId.getCollectionId() + "," + "backup" + "," + RECORD_IDS[i]);

			backupEntryId.setDocumentId(new DocumentId(backupEntryId.getCollectionId(), RECORD_IDS[i]));

			// The type is always "F" here; the type validated in the constructor is not used.
			new BackupRecordWriter(BACKUP_ATTRIBUTES).insert(new TLBackupRecord(backupEntryId, "backup",
					m_backupTargetLocation, "F", deviceId, 0L));

			writeDefaultTasksRecord(backupEntryId.getDocumentId());
		}
	}

	/**
	 * @param backupId
	 * @throws TLException if unable to write a task record
	 */
	private void writeDefaultTasksRecord(Id backupId) throws TLException {
		InternalEntryId taskEntryId = getDmTasksInternalEntryId();

		System.out.println("\t*** Create backup task: dm,"
				+ taskEntryId.getCollectionId() + "," + "tasks" + "," + backupId.getId());

		// The task takes the same document id as its backup record, e.g. backup "monday" gives
		// task "monday".
		taskEntryId.setDocumentId(new DocumentId(taskEntryId.getCollectionId(), backupId.getId()));

		new BackupRecordWriter(TASKS_ATTRIBUTES)
				.insert(new CreateDatasetTLXTasksRecord(taskEntryId, "tasks", m_backupTargetLocation, null, backupId));
	}
}
