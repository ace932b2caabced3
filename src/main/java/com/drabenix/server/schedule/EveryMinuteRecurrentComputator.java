/*
 * Computes the next per-minute run. doCompute sets a candidate, and once it has passed it is moved
 * from now by m_period minutes and realigned to begin's second. It then shifts to the next listed
 * weekday when today is not listed.
 */
package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents a every minute recurrent computator.
 */
public class EveryMinuteRecurrentComputator extends AbstractRecurrentComputator
{
    /**
     * Construct an every minute recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EveryMinuteRecurrentComputator(final Recurs recur, final long currentTime, boolean shouldIgnoreBeginTime)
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
                m_calendar.add(Calendar.MINUTE, m_period);
            else
            {
                // Steps by whole periods until the candidate reaches the system clock rather than
                // the reference time; when the clock is behind the reference, one period is taken
                // back.
                do
                {
                    m_calendar.add(Calendar.MINUTE, m_period);
                } while (m_calendar.getTimeInMillis() < System.currentTimeMillis());
                if (System.currentTimeMillis() < m_currentTime.getTimeInMillis())
                {
                    m_calendar.add(Calendar.MINUTE, -m_period);
                }
            }

            if (m_hasBegin && !m_shouldIgnoreBeginTime)
            {
                int second = synchTime(Calendar.SECOND);
                m_calendar.set(Calendar.SECOND, second);
                // Example: now 10:20:10, begin second 40 and period 1 give 10:21:10, then
                // 10:21:40; since 40 > 10 it moves back to 10:20:40, still ahead of now.
                if (adjusted && determineToAdjustInterval(second))
                    m_calendar.add(Calendar.MINUTE, -1);
            }
        }

        if (m_hasDays && !m_todayOnDaysList)
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
    }

    protected boolean determineToAdjustInterval(final int timeInPeriod)
    {
        return timeInPeriod > m_currentTime.get(Calendar.SECOND);
    }
}
