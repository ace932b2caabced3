/*
 * Integer ids for task-record attributes, plus the fixed string values some of those attributes
 * take; the ids key record fields, and TLXBackup's TASKS_ATTRIBUTES picks a subset of them.
 */
package com.drabenix.server.backup.tlx;

/**
 * Attribute ids and attribute values of task records.
 */

public interface TasksConstants {

	public static final String NOTIFICATION_CALLBACK = "J,com/drabenix/bootstrap/FacadeIndexNotification,updateStatus";

	/**
	 * Ids are not contiguous: 37, 39, 40 and 47 through 54 have no constant here, so one id cannot
	 * be derived from another by offset.
	 */
	public static final int CHAINTO = 23;
	public static final int CHAINFROM = 24;
	public static final int COMMENT = 25;
	public static final int SERVERNAME = 26;
	public static final int STATUS = 27;
	public static final int DAY_OF_WEEK = 28;
	public static final int TIME_OF_DAY = 29;
	public static final int RECURRENCE = 30;
	public static final int INSTANCES = 31;
	public static final int THREAD_PRIORITY = 32;
	public static final int ERROR_ACTION = 33;
	public static final int COMPONENT = 34;
	public static final int IO_DEV = 35;
	public static final int STACK_INPUT = 36;
	public static final int NOTIFICATION = 38;
	public static final int ACTION_ATTR = 41;
	public static final int ACCOUNT_ATTR = 42;
	public static final int COLLECTION_ATTR = 43;
	public static final int DEVICE_ATTR = 44;
	public static final int CATALOG_ATTR = 45;
	public static final int BACKUPID_ATTR = 46;
	public static final int TAG = 55;

	/* Attribute Values for Tasks */
	public static final String[] TSK_STATUS = new String[] { "A", "I", "S" };

	/**
	 * Values are picked by array index, so reordering changes which string a given index yields.
	 */
	public static final String[] TSK_ERROR_ACTION = { "0", "1" };

	public static final String[] TSK_COMPONENT = { "1", "2", "3" };

}
