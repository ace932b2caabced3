/*
 * Base class for computing the next run of a recurring schedule from a Recurs definition and a
 * caller-supplied reference time. A subclass's compute calls doCompute first. doCompute builds
 * m_calendar as today at the begin time of day, or as now when there is no begin, and flags
 * whether that moment has passed. It also validates max-duration, loads the period and works out
 * the day offset to the next listed weekday. The subclass then moves m_calendar by its own unit,
 * and getTimeResult turns it into a start and an optional end, so compute must run before
 * getTimeResult.
 */
package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.util.scheduler.TimeResult;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Represents the abstract recurrent computator class.
 */
public abstract class AbstractRecurrentComputator implements RecurrentComputable
{
    protected final Recurs m_recur;
    protected final boolean m_hasBegin;
    protected final boolean m_hasMaxDuration;

    /**
     * Reference instant given to the constructor; the shared computations compare against it
     * rather than the system clock.
     */
    protected final GregorianCalendar m_currentTime;
    /**
     * Candidate run time; stays null until doCompute builds it.
     */
    protected GregorianCalendar m_calendar;
    /**
     * Number of units the subclass adds per step, loaded from recur's period at the end of
     * doCompute.
     */
    protected int m_period;
    /**
     * Days from the candidate's weekday to the next listed weekday, in the range 1 to 7; stays 0
     * when no days are listed.
     */
    protected int m_dayPeriod;
    /**
     * True when the candidate is at or before the reference time, which tells subclasses to step
     * forward.
     */
    protected boolean m_beginTimeInThePast;
    protected boolean m_hasDays;
    protected boolean m_todayOnDaysList;

    /**
     * When true, the time-of-day fields are read from the reference time instead of recur's begin.
     */
    protected final boolean m_shouldIgnoreBeginTime;

    /**
     * Construct an abstract recurrent computator instance.
     * 
     * @param recur The Recurs instance for this recurrent schedule
     * @param currentTime the current time instance
     */
    protected AbstractRecurrentComputator(final Recurs recur, final long currentTime)
    {
        this(recur, currentTime, false);
    }

    /**
     * Construct an abstract recurrent computator instance.
     * 
     * @param recur The Recurs instance for this recurrent schedule
     * @param currentTime the current time instance
     * @param shouldIgnoreBeginTime whether the begin time should be ignored
     */
    protected AbstractRecurrentComputator(final Recurs recur, final long currentTime, boolean shouldIgnoreBeginTime)
    {
        assert recur != null : "Invalid parameter Recurs passing in: <null>";
        m_recur = recur;
        m_hasBegin = m_recur.getBegin() != null;
        m_hasMaxDuration = m_recur.getMaxDuration() != null;

        m_currentTime = new GregorianCalendar();
        m_currentTime.setTimeInMillis(currentTime);

        m_calendar = null;
        m_beginTimeInThePast = false;
        m_period = 0;
        m_dayPeriod = 0;

        m_hasDays = false;
        m_todayOnDaysList = false;

        m_shouldIgnoreBeginTime = shouldIgnoreBeginTime;
    }

    /**
     * @see com.drabenix.server.schedule.RecurrentComputable#getTimeResult()
     */
    public TimeResult getTimeResult()
    {
        // End is begin plus max-duration's long value, or -1 when no max-duration is set; for
        // example, begin 1000 with duration 500 gives end 1500.
        long begin = m_calendar.getTimeInMillis();
        return new TimeResult(
            begin,
            m_hasMaxDuration
                ? begin + m_recur.getMaxDuration().toLong()
                : -1L);
    }

    /**
     * Compute the time result for the recurrent schedule
     *
     * @throws SchedulerException if errors occurs in the time computation
     */
    protected void doCompute() throws SchedulerException
    {
        if (!m_hasBegin && !m_hasMaxDuration)
            doHasNoBeginAndHasNoMaxDurationCompute();
        else
        { // Below is to validate and see if we got begin but no @max-duration
            // A max-duration without a begin is rejected; a begin without a max-duration skips the
            // positive-duration check.
            if (!m_hasBegin && m_hasMaxDuration)
                throw new SchedulerException("Invalid schedule specified: "+
                    "recurs/@max-duration must not be specified when recurs/@begin was not specified.");
            else if (!m_hasMaxDuration)
                doHasBeginButHasNoMaxDurationCompute();
            else
            {
                validateMaxDurationValue();
                doHasBeginAndHasMaxDurationCompute();
            }
        }

        // Finally compute the period
        m_period = m_recur.getPeriod();
        // Reads the weekday of m_calendar, so it has to come after the branch above has built the
        // calendar.
        computeDayPeriod();
    }

    protected void validateMaxDurationValue() throws SchedulerException
    {
        if (m_hasMaxDuration && m_recur.getMaxDuration().toLong() <= 0)
            throw new SchedulerException("Invalid max-duration set in the schedule. The max-duration must has a positive duration. [" + m_recur.getMaxDuration() + "]");
    }

    protected int synchTime(int field)
    {
        // Returns 0 when there is no begin, so callers then set the field to zero.
        int time = 0;
        if (m_hasBegin)
        {
            Calendar begin = m_recur.getBegin().toCalendar();
            time = begin.get(field);
        }
        return time;
    }

    protected boolean shouldSynchInterval(long interval)
    {
        // True when stepping m_period intervals of the given length in milliseconds from the
        // reference time still lands before the candidate.
        return m_currentTime.getTimeInMillis() + (interval*m_period) < m_calendar.getTimeInMillis();
    }

    // subclass must override this method if the interval special computation has special rules
    protected boolean determineToAdjustInterval(final int timeInPeriod)
    {
        return false;
    }

    /**
     * Set the begin time to the current time since schedule
     * must start at the current time
     *
     * @return <code>true</code> to indicate current time adjustment is done;
     * <code>false</code> to indicate the adjustment is disabled due to the computed
     * date didn't hit the white day list.
     */
    protected boolean setBeginTimeToCurrentTimeIfNeeded()
    {
        // Returns false without touching the calendar when days are listed and today is not one of
        // them, so the candidate keeps its begin-based value.
        if (m_hasDays && !m_todayOnDaysList)
            return false;
        else
        {
            m_calendar.setTimeInMillis(m_currentTime.getTimeInMillis());
            return true;
        }
    }

    private void doHasNoBeginAndHasNoMaxDurationCompute()
    {
        m_calendar = new GregorianCalendar();
        m_calendar.setTimeInMillis(m_currentTime.getTimeInMillis());
        // With no begin, the schedule counts as already started, so subclasses step forward from
        // now.
        m_beginTimeInThePast = true;
    }

    private void doHasBeginButHasNoMaxDurationCompute()
    {
        m_calendar = new GregorianCalendar();
        m_calendar.setTimeInMillis(m_currentTime.getTimeInMillis());

        Calendar begin;
        // Ignoring begin reads time-of-day from m_currentTime; the UTC shift below is skipped in
        // that case, so the reference time is never modified.
        if (!m_shouldIgnoreBeginTime)
            begin = m_recur.getBegin().toCalendar();
        else
            begin = m_currentTime;

        if (hasTimezone() && !m_shouldIgnoreBeginTime)
        {
            if (m_recur.getBegin().isUTC() == true)
            {
                // Adds the DST offset, in milliseconds, that applies now in the default zone to
                // the begin instant before its fields are read.
                long now = m_calendar.get(Calendar.DST_OFFSET);
                begin.setTimeInMillis((begin.getTimeInMillis()+now));

            }
            // Switching the zone before the sets makes the copied hour, minute and second mean
            // wall-clock time in begin's zone.
            m_calendar.setTimeZone(begin.getTimeZone());
        }

        m_calendar.set(Calendar.HOUR_OF_DAY, begin.get(Calendar.HOUR_OF_DAY));  
        m_calendar.set(Calendar.MINUTE, begin.get(Calendar.MINUTE));
        m_calendar.set(Calendar.SECOND, begin.get(Calendar.SECOND));

        // Equal counts as past: with now at 10:30, a begin of 09:00 gives true and a begin of
        // 11:00 gives false.
        m_beginTimeInThePast = m_currentTime.getTimeInMillis() >= m_calendar.getTimeInMillis();
    }

    private void doHasBeginAndHasMaxDurationCompute()
    {
        m_calendar = new GregorianCalendar();
        m_calendar.setTimeInMillis(m_currentTime.getTimeInMillis());

        Calendar begin;
        if (!m_shouldIgnoreBeginTime)
            begin = m_recur.getBegin().toCalendar();
        else
            begin = m_currentTime;

        if (hasTimezone() && !m_shouldIgnoreBeginTime)
        {
            if (m_recur.getBegin().isUTC() == true)
            {
                long now = m_calendar.get(Calendar.DST_OFFSET);
                begin.setTimeInMillis(begin.getTimeInMillis()+now);

            }
            m_calendar.setTimeZone(begin.getTimeZone());
        }
        m_calendar.set(Calendar.HOUR_OF_DAY, begin.get(Calendar.HOUR_OF_DAY));
        m_calendar.set(Calendar.MINUTE, begin.get(Calendar.MINUTE));
        m_calendar.set(Calendar.SECOND, begin.get(Calendar.SECOND));

        m_beginTimeInThePast = m_currentTime.getTimeInMillis() >= m_calendar.getTimeInMillis();
    }

    private void computeDayPeriod() throws SchedulerException
    {
        RecurrentDaysHandler daysProcessor = new RecurrentDaysHandler(m_recur);
        m_hasDays = daysProcessor.getDaysCount() > 0;

        if (m_hasDays)
        {
            int current = m_calendar.get(Calendar.DAY_OF_WEEK);
            List sortedDays = TimeHelper.convertDaysToSortedList(daysProcessor.getDays());
            // Looks the current weekday up in the sorted list to decide whether today itself is
            // allowed.
            m_todayOnDaysList = sortedDays.lastIndexOf(new Integer(current)) != -1;

            // Example: current 3 with days [2, 5] gives next 5, so 3 - 5 = -2 and the period is 2;
            // current 6 wraps to 2, so 6 - 2 = 4 and the period is 7 - 4 = 3; a single listed day
            // equal to today gives 0 and then 7.
            m_dayPeriod = (current - getNextDayFromToday(new Integer(current), sortedDays));
            if (m_dayPeriod < 0)
               m_dayPeriod = -m_dayPeriod;
            else
               m_dayPeriod = 7 - m_dayPeriod;
        }
    }

    private int getNextDayFromToday(final Integer current, final List sortedDays)
    {
        for (int loop=0; loop < sortedDays.size(); loop++)
        {
            Integer index = (Integer) sortedDays.get(loop);
            if (current.compareTo(index) < 0)
                return index;
        }
        // No listed day is later in the week, so the search wraps to the earliest one; the list is
        // non-empty because the caller checks the day count first.
        return ((Integer) sortedDays.get(0));
    }

    private boolean hasTimezone()
    {
        boolean result = false;
        if (m_hasBegin)
        {
            String beginDate = m_recur.getBegin().toString();
            // assume that zone offset it the last
            result = beginDate.indexOf('Z') > 0 || beginDate.lastIndexOf('+') > 1 || beginDate.lastIndexOf('-') > 1;
        }
        return result;
    }

}
