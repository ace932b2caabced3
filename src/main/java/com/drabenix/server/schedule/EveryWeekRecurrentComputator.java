package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;

/**
 * Represents a every week day recurrent computator.
 */
public class EveryWeekRecurrentComputator extends EveryDayRecurrentComputator
{
    /**
     * Construct an every week recurrent computator instance.
     * 
     * @param recur the Recurs instance
     * @param currentTime the current time instance
     */
    public EveryWeekRecurrentComputator(final Recurs recur, final long currentTime)
    {
        // Computes exactly as EveryDayRecurrentComputator; the period is added in days.
        super(recur, currentTime);
    }
}
