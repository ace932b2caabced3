/*
 * Computes the next per-second run. doCompute sets a candidate, and once it has passed it is moved
 * from now by m_period seconds and realigned to begin's millisecond. It then shifts to the next
 * listed weekday when today is not listed.
 */
package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents an every second recurrent computator.
 */
public class EverySecondRecurrentComputator extends AbstractRecurrentComputator
{
    /**
     * Construct an every second recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EverySecondRecurrentComputator(final Recurs recur, final long currentTime, boolean shouldIgnoreBeginTime)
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
                m_calendar.add(Calendar.SECOND, m_period);
            else
            {
                // Steps by whole periods until the candidate reaches the system clock rather than
                // the reference time; when the clock is behind the reference, one period is taken
                // back.
                do
                {
                    m_calendar.add(Calendar.SECOND, m_period);
                } while (m_calendar.getTimeInMillis() < System.currentTimeMillis());
                if (System.currentTimeMillis() < m_currentTime.getTimeInMillis())
                {
                    m_calendar.add(Calendar.SECOND, -m_period);
                }
            }

            if (m_hasBegin && !m_shouldIgnoreBeginTime)
            {
                int millisecond = synchTime(Calendar.MILLISECOND);
                m_calendar.set(Calendar.MILLISECOND, millisecond);
                // Example: now at millisecond 100, begin millisecond 600 and period 1 give one
                // second later at 100, then 600; since 600 > 100 it moves back one second, ending
                // 500 ms after now.
                if (adjusted && determineToAdjustInterval(millisecond))
                    m_calendar.add(Calendar.SECOND, -1);
            }
        }

        if (m_hasDays && !m_todayOnDaysList)
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
    }

    protected boolean determineToAdjustInterval(final int timeInPeriod)
    {
        return (timeInPeriod > m_currentTime.get(Calendar.MILLISECOND));
    }
}
