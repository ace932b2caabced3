/*
 * Builds the task record paired with each default backup record when a dataset is created. Every
 * constructor funnels into the last one, which has the superclass build the record with no
 * schedule and then sets status, day of week, time of day, recurrence and tag directly in the
 * record structure.
 */
package com.drabenix.server.backup.tlx.dataset;

import com.drabenix.server.backup.tlx.BackupSchedule;
import com.drabenix.server.backup.tlx.TLTasksRecord;
import com.drabenix.server.backup.tlx.TasksConstants;
import com.drabenix.server.dataobjects.types.BackupTypes;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;

import java.util.HashMap;
import java.util.Map;

public class CreateDatasetTLXTasksRecord extends TLTasksRecord {
	private final static int ACTIVE_STATUS = 0;
	private final static int INACTIVE_STATUS = 1;

	private static final String DEFAULT_TIMING = "0";
	private static final String NO_RECURRENCE = "0";
	private static final String ONE_WEEK_RECURRENCE = "1";

	/**
	 * Maps a backup record id to its day-of-week string: "runNow" gives "0", and "sunday" through
	 * "saturday" give "1" through "7"; the keys match the record ids CreateDatasetTLXBackup
	 * writes.
	 */
	private static Map scheduleMap = new HashMap();
	static {
		scheduleMap.put("runNow", "0");
		scheduleMap.put("sunday", "1");
		scheduleMap.put("monday", "2");
		scheduleMap.put("tuesday", "3");
		scheduleMap.put("wednesday", "4");
		scheduleMap.put("thursday", "5");
		scheduleMap.put("friday", "6");
		scheduleMap.put("saturday", "7");
	}

	/**
	 * @param devicesEntryId
	 * @param containerId
	 * @param backupTargetLocation
	 * @param scheduler
	 * @param backupId
	 */
	public CreateDatasetTLXTasksRecord(InternalEntryId devicesEntryId, String containerId,
			String backupTargetLocation, BackupSchedule scheduler, Id backupId) {
		this(devicesEntryId, containerId, backupTargetLocation, scheduler, backupId, 0L,BackupTypes.EXCLUDE);
	}
	/**
	 * @param devicesEntryId
	 * @param containerId
	 * @param backupTargetLocation
	 * @param scheduler
	 * @param backupId
	 * @param tag
	 */
	public CreateDatasetTLXTasksRecord(InternalEntryId devicesEntryId, String containerId,
			String backupTargetLocation, BackupSchedule scheduler, Id backupId, final long tag, BackupTypes backupStatus) {
		this(devicesEntryId, containerId, backupTargetLocation, scheduler, backupId, tag, backupStatus, true);
	}

	/**
	 * @param devicesEntryId
	 * @param containerId
	 * @param backupTargetLocation
	 * @param scheduler
	 * @param backupId
	 * @param tag
	 */
	public CreateDatasetTLXTasksRecord(InternalEntryId devicesEntryId, String containerId,
			String backupTargetLocation, BackupSchedule scheduler, Id backupId, final long tag, BackupTypes backupStatus, boolean syncBackupEnabled) {
		// The scheduler argument is not forwarded; null goes to the superclass, and the schedule
		// fields come from the puts below.
		super(devicesEntryId, containerId, backupTargetLocation, null, backupId);

		// Either condition gives inactive: EXCLUDE with sync on yields 1, and any status with sync
		// off yields 1; only a non-EXCLUDE status with sync on yields 0, the active value.
		int status = ((backupStatus == BackupTypes.EXCLUDE) || !syncBackupEnabled) ? INACTIVE_STATUS : ACTIVE_STATUS;
		
		this.setStatus(status);
		// The backup id's string is the record name, so "monday" becomes "2".
		this.getRecordStructure().put(TasksConstants.DAY_OF_WEEK, getDayOfWeek(backupId.getId()));
		this.getRecordStructure().put(TasksConstants.TIME_OF_DAY, DEFAULT_TIMING);
		this.getRecordStructure().put(TasksConstants.RECURRENCE, NO_RECURRENCE);
		this.getRecordStructure().put(TasksConstants.TAG, String.valueOf(tag));
	}

		/**
		 * 
		 * @param key
		 * @return String
		 */

		public String getDayOfWeek(String key) {
	
			String returnVal = null;
			// A key absent from the map, such as a name outside the eight defaults, falls back to
			// "0", the same value as runNow.
			if (null == (returnVal = ((String) scheduleMap.get(key)))) {
				returnVal = DEFAULT_TIMING;
			}
			return returnVal;
		}

}
