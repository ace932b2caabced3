/*
 * Builds the attribute map of one task-list entry that refers to a backup by id, using raw integer
 * keys 25 to 46. buildRecord runs from the superclass constructor and stores the server name,
 * status, instance count, priority, error action, callback, component and the dependent
 * attributes. The constructor body then adds the comment, backup id and schedule. setActionCode
 * may be called afterwards to replace the save code under key 41.
 */
package com.drabenix.server.backup.tlx;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.names.Id;

/**
 * Create a task record for the tasks list. This task type will run the backup facade so that
 * the backup operation starts at its designated time.
 *
 */
public class TLTasksRecord extends AbstractBackupRecord implements TasksConstants
{
    /**
     * Status, error action and component values are indexes into the TasksConstants tables; the
     * other numbers are stored as decimal text.
     */
    private static final int ACTIVE_STATUS = 0;
    protected static final int DEFAULT_INSTANCE_NUMBER = 1;
    protected static final int NORMAL_PRIORITY = 0;
    public static final int NOSTOP_ON_ERROR = 0;
    public static final int STOP_ON_ERROR = 1;
    protected static final int FSI_TASK_COMPONENT = 1;
    public static final String SAVE_ATTR = "S";
    public static final String RESTORE_ATTR = "R";
    protected static final String DM_ACCOUNT_ATTR = "dm";
    protected static final String BACKUP_COLLECTION_ATTR = "backup";
    protected static final String BACKUP_DEVICES_ATTR = "backup,devices";
    protected static final String BACKUP_CATALOG_ATTR = "backup,catalog";

    /**
     * bkpId must be non-null; bkpSchedule may be null.
     */
    protected TLTasksRecord(InternalEntryId internalEntryId,
                            String collectionName,
                            String backupLocation,
                            BackupSchedule bkpSchedule,
                            Id bkpId)
    {
        super(internalEntryId, collectionName, backupLocation);
        String comment = "A task record to run backup whose id = " + bkpId.getId();
        setComment(comment);

        // Backup id is given when scheduling backup.
        setBackupId(bkpId.getId());

        // Without a schedule no days of the week are set.
        if (bkpSchedule != null)
        {
            setDaysOfWeek(bkpSchedule.getDaySchedule());
            setTimeOfDay(bkpSchedule.getTimeSchedule());
            setRecurrence(bkpSchedule.getRecurrence());
        }
        else
        {
            // With no schedule, key 28 holds an empty string, which BackupRecordWriter skips, and
            // keys 29 and 30 are not set at all.
            setDaysOfWeek(new int[0]);
        }
    }

    protected void buildRecord()
    {
        setServerName();
        setStatus(ACTIVE_STATUS);
        setInstances(DEFAULT_INSTANCE_NUMBER);
        setThreadPriority(NORMAL_PRIORITY);
        setErrorAction(NOSTOP_ON_ERROR);

        setNotificationCallBack("J,com/drabenix/bootstrap/FacadeIndexNotification,updateStatus");

        setTaskComponent(FSI_TASK_COMPONENT);

        setDependentAttributes();
    }

    protected void setComment(String comment)
    {
        getRecordStructure().put(25, comment);
    }

    protected void setServerName()
    {
        getRecordStructure().put(26, TLXServer.getInstance().getTLXServerName());
    }

    protected void setStatus(int statusIdx)
    {
        getRecordStructure().put(27, TSK_STATUS[statusIdx]);
    }

    /**
     * Joins the day codes with TL_VALUE_MARK between them and none at the end, so {2, 4} gives
     * "2", the mark, then "4". BackupScheduleImpl's no-day value {0} gives "0", which is written,
     * unlike the empty string that an empty array produces.
     */
    protected void setDaysOfWeek(int[] daysOfWeek)
    {
        StringBuffer daysOfWeekBuff = new StringBuffer();
        for (int i = 0; i < daysOfWeek.length; ++i)
        {
            daysOfWeekBuff.append((daysOfWeek[i]));
            if (i + 1 < daysOfWeek.length)
            {
                daysOfWeekBuff.append(TL_VALUE_MARK);
            }
        }

        getRecordStructure().put(28, daysOfWeekBuff.toString());
    }

    protected void setTimeOfDay(int timeOfDay)
    {
        // When the schedule comes from BackupScheduleImpl this is milliseconds after midnight as
        // decimal text, for example "77400000" for 9:30 PM.
        getRecordStructure().put(29, String.valueOf(timeOfDay));
    }

    protected void setRecurrence(int recurrence)
    {
        getRecordStructure().put(30, String.valueOf(recurrence));
    }

    protected void setInstances(int nInstance)
    {
        getRecordStructure().put(31, String.valueOf(nInstance));
    }

    protected void setThreadPriority(int threadPriority)
    {
        getRecordStructure().put(32, String.valueOf(threadPriority));
    }

    protected void setErrorAction(int errorAction)
    {
        getRecordStructure().put(33, TSK_ERROR_ACTION[errorAction]);
    }

    protected void setTaskComponent(int taskComponent)
    {
        getRecordStructure().put(34, TSK_COMPONENT[taskComponent]);
    }

    protected void setDependentAttributes()
    {
        // Key 41 starts as SAVE_ATTR; setActionCode overwrites the same key, for example with
        // RESTORE_ATTR.
        getRecordStructure().put(41, SAVE_ATTR);
        getRecordStructure().put(42, DM_ACCOUNT_ATTR);
        getRecordStructure().put(43, BACKUP_COLLECTION_ATTR);
        getRecordStructure().put(44, BACKUP_DEVICES_ATTR);
        getRecordStructure().put(45, BACKUP_CATALOG_ATTR);
    }

    protected void setBackupId(String bkpId)
    {
        getRecordStructure().put(46, bkpId);
    }

    protected void setNotificationCallBack(String notifyCallBack)
    {
        getRecordStructure().put(38, notifyCallBack);
    }

    public void setActionCode(String actionCode)
    {
        getRecordStructure().put(41, actionCode);
    }
}
