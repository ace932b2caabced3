package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.types.EveryType;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;

/**
 * Represents a static factory to creates all different type of recurrent schedule.
 */
public class EveryRecurrentFactory
{

    /**
     * Construct the appropriate recurrent schedule computator based
     * on the given Recurs instance. The current time is the default
     * system time for the current environment.
     * 
     * @param recur the <code>Recurs</code> instance
     * @return the <code>RecurrentComputable</code> recurrent computator
     * @throws SchedulerException
     */
    public static RecurrentComputable create(final Recurs recur) throws SchedulerException
    {
        // Uses the system clock and ignores the begin time. Only the hour, minute and second
        // computators act on that flag.
        return create(recur, System.currentTimeMillis(), true);
    }

    /**
     * Construct the appropriate recurrent schedule computator based
     * on the given Recurs instance and the given current time.
     * 
     * @param recur the <code>Recurs</code> instance
     * @param currentTime the current time instance
     * @param ignoreBeginTime whether the begin time should be ignored
     * @return the <code>RecurrentComputable</code> recurrent computator
     * @throws SchedulerException
     */
    public static RecurrentComputable create(final Recurs recur, final long currentTime, boolean ignoreBeginTime) throws SchedulerException
    {
        // compute() is not called here. The caller must call it before getTimeResult().
        RecurrentComputable computator;
        EveryType every = recur.getEvery();

        switch (TimeHelper.convertPeriodToJava(every))
        {
            case Calendar.YEAR :
                computator = new EveryYearRecurrentComputator(recur, currentTime);
                break;
            case Calendar.MONTH :
                computator = new EveryMonthRecurrentComputator(recur, currentTime);
                break;
            // Weeks use the every-day computation.
            case Calendar.WEEK_OF_YEAR :
                computator = new EveryWeekRecurrentComputator(recur, currentTime);
                break;
            case Calendar.DAY_OF_MONTH :
                computator = new EveryDayRecurrentComputator(recur, currentTime);
                break;
            case Calendar.HOUR_OF_DAY :
                // Only sub-day periods receive ignoreBeginTime. The others always honour the
                // begin.
                computator = new EveryHourRecurrentComputator(recur, currentTime, ignoreBeginTime);
                break;
            case Calendar.MINUTE :
                computator = new EveryMinuteRecurrentComputator(recur, currentTime, ignoreBeginTime);
                break;
            case Calendar.SECOND :
                computator = new EverySecondRecurrentComputator(recur, currentTime, ignoreBeginTime);
                break;
            default :
            {// Should not go this invalid condition
                // The assertion fires only with assertions enabled. Otherwise a SchedulerException
                // is thrown.
                assert false : "Unsupport every type found: " + every.toString();
                throw new SchedulerException("Invalid @every type found: "+every.toString());
            }
        }

        return computator;
    }
}
