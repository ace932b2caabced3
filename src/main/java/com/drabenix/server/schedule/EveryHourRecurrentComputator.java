/*
 * Computes the next hourly run. doCompute sets a candidate, and once that candidate has passed it
 * is moved from now by m_period hours and realigned to begin's minute and second. Finally it
 * shifts to the next listed weekday when today is not listed.
 */
package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents a every hour recurrent computator.
 */
public class EveryHourRecurrentComputator extends AbstractRecurrentComputator
{
    /**
     * Construct an every hour recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EveryHourRecurrentComputator(final Recurs recur, final long currentTime, boolean shouldIgnoreBeginTime)
    {
        super(recur, currentTime, shouldIgnoreBeginTime);
    }

    /**
     * @see com.drabenix.server.schedule.RecurrentComputable#compute()
     */
    public void compute() throws SchedulerException
    {
        doCompute();
        if (m_beginTimeInThePast)
        {
            boolean adjusted = setBeginTimeToCurrentTimeIfNeeded();
            if (!m_shouldIgnoreBeginTime)
                m_calendar.add(Calendar.HOUR_OF_DAY, m_period);
            else
            {
                // Steps by whole periods until the candidate reaches the system clock, which can
                // differ from the supplied reference time; when the clock is behind the reference,
                // one period is taken back.
                do
                {
                    m_calendar.add(Calendar.HOUR_OF_DAY, m_period);
                } while (m_calendar.getTimeInMillis() < System.currentTimeMillis());
                if (System.currentTimeMillis() < m_currentTime.getTimeInMillis())
                {
                    m_calendar.add(Calendar.HOUR, -m_period);
                }
            }

            if (m_hasBegin && !m_shouldIgnoreBeginTime)
            {
                m_calendar.set(Calendar.SECOND, synchTime(Calendar.SECOND));
                int minute = synchTime(Calendar.MINUTE);
                m_calendar.set(Calendar.MINUTE, minute);
                // Example: now 10:20, begin minute 45 and period 1 give 11:20, then 11:45; since
                // 45 > 20 it moves back to 10:45, still ahead of now.
                if (adjusted && determineToAdjustInterval(minute))
                    m_calendar.add(Calendar.HOUR_OF_DAY, -1);
            }
        }

        if (m_hasDays && !m_todayOnDaysList)
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
    }

    protected boolean determineToAdjustInterval(final int timeInPeriod)
    {
        return (timeInPeriod > m_currentTime.get(Calendar.MINUTE));
    }
}
