package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents a every month day recurrent computator.
 */
public class EveryMonthRecurrentComputator extends AbstractRecurrentComputator
{
    /**
     * Construct an every month recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EveryMonthRecurrentComputator(final Recurs recur, final long currentTime)
    {
        super(recur, currentTime);
    }

    /**
     * @see com.drabenix.server.schedule.RecurrentComputable#compute()
     */
    public void compute() throws SchedulerException
    {
        doCompute();
        // The month comes first, then the day period, then the begin's time of day. Without a
        // begin, the time of day stays at now.
        if (m_beginTimeInThePast)
        {
            m_calendar.add(Calendar.MONTH, m_period);
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
            if (m_hasBegin)
            {
                m_calendar.set(Calendar.HOUR_OF_DAY, synchTime(Calendar.HOUR_OF_DAY));
                m_calendar.set(Calendar.MINUTE, synchTime(Calendar.MINUTE));
                m_calendar.set(Calendar.SECOND, synchTime(Calendar.SECOND));
            }
        }
        else if (!m_todayOnDaysList)
        {
            m_calendar.add(Calendar.MONTH, m_period);
            m_calendar.add(Calendar.DAY_OF_MONTH, m_dayPeriod);
        }
    }
}
