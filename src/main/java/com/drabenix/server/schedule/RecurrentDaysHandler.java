/*
 * Parses the whitespace-separated day names of a Recurs into a list. Each name is checked against
 * DaysType, and the all-days token is allowed only on its own. getDaysCount and getDays then
 * report either the stored names or the seven names in ALLS.
 */
package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.types.DaysType;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents an internal handler class to handler the recurrent days.
 */
public class RecurrentDaysHandler
{
    private static final String[] ALLS = new String[]
    {
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",
    };

    private List m_days;
    private boolean m_isAll;

    /**
     * Construct a recurrent days handler instance.
     */
    public RecurrentDaysHandler(Recurs recur) throws SchedulerException
    {
        m_days = new ArrayList();
        m_isAll = false;

        parse(recur);
    }

    public int getDaysCount()
    {
        return m_isAll ? ALLS.length : m_days.size();
    }

    public String[] getDays()
    {
        // In the all-days case the shared static array itself is returned, not a copy.
        return m_isAll ? ALLS : (String[]) m_days.toArray(new String[m_days.size()]);
    }

    private void parse(Recurs recur) throws SchedulerException
    {
        String dayValue = recur.getDays();

        if (dayValue != null)
        {
            StringTokenizer tokens = new StringTokenizer(dayValue, " \t\n\r", false);
            while (tokens.hasMoreTokens())
            {
                processNextToken(tokens.nextToken());
            }
        }
        // The all-days token alone passes with size 1, but with any other day the size exceeds 1
        // and parsing fails; null or blank input leaves the list empty and the count at 0.
        if (m_isAll && m_days.size() != 1)
        {
            throw new SchedulerException("Invalid @day value set: 'All' cannot appear with other day values");
        }
    }

    private void processNextToken(String token) throws SchedulerException
    {
        try
        {
            // The call serves only to validate the name: an unknown name throws
            // IllegalArgumentException, which is rethrown below as a SchedulerException naming the
            // token.
            DaysType.valueOf(token);
            if (!m_isAll)
                m_isAll = DaysType.ALL.toString().equals(token);
            m_days.add(token);
        }
        catch (IllegalArgumentException e)
        {
            throw new SchedulerException("Invalid day value [" + token + "] found in the @day schedule", e);
        }
    }
}
