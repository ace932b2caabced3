package com.drabenix.server.backup.tlx;

/**
 * Schedule of a backup task: days of the week, time of day and recurrence.
 */
public interface BackupSchedule
{
    public int[] getDaySchedule();
    /**
     * Milliseconds after midnight in BackupScheduleImpl; 0 when no time was given.
     */
    public int getTimeSchedule();
    public int getRecurrence();
}
