package com.drabenix.server.schedule;

import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.util.scheduler.TimeResult;

/**
 * Represetns an interface to support the computation of a time result for a recurrent schedule.
 */
public interface RecurrentComputable
{

    /** The minute interval value. */
    public static final long MINUTE_INTERVAL = 60 * 1000;

    /** The hour interval value. */
    public static final long HOUR_INTERVAL = 60*60* 1000;

    /** The day interval value. */
    public static final long DAY_INTERVAL = 24*60*60* 1000;


    /**
     * Returns the time result for the recurrent schedule.
     * 
     * @return the TimeResult object
     */
    TimeResult getTimeResult();

    /**
     *  Compute the time result for the recurrent schedule.
     * 
     * @throws SchedulerException if any computation errors occur
     */
    void compute() throws SchedulerException;
}
