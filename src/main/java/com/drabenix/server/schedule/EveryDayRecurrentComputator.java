package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents a every day recurrent computator.
 */
public class EveryDayRecurrentComputator extends AbstractRecurrentComputator
{
    /**
     * Construct an every day recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EveryDayRecurrentComputator(final Recurs recur, final long currentTime)
    {
        super(recur, currentTime);
    }

    /**
     * @see com.drabenix.server.schedule.RecurrentComputable#compute()
     */
    public void compute() throws SchedulerException
    {
        doCompute();
        // If the begin time has passed today, move to now unless today is unlisted. Then restore
        // the begin's time of day and advance by the day period when days are listed, otherwise by
        // m_period days.
        if (m_beginTimeInThePast)
        {
            setBeginTimeToCurrentTimeIfNeeded();

            if (m_hasBegin)
            {
                m_calendar.set(Calendar.SECOND, synchTime(Calendar.SECOND));
                m_calendar.set(Calendar.MINUTE, synchTime(Calendar.MINUTE));
                m_calendar.set(Calendar.HOUR_OF_DAY, synchTime(Calendar.HOUR_OF_DAY));
            }
            // Without a begin, the time of day stays at now.
            m_calendar.add(Calendar.DAY_OF_MONTH, m_hasDays ? m_dayPeriod : m_period);
        }
        else if (m_hasDays && !m_todayOnDaysList)
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
    }
}
