/*
 * Turns a comma-separated list of day names and a clock time into the numeric schedule a backup
 * task stores: day codes 1 (sun) to 7 (sat), and milliseconds after midnight. The constructor must
 * parse days before calling setRecurrence, because setRecurrence reads the first day code to
 * decide whether recurrence is kept. Each parse failure shown is reported as a
 * BackupErrorException carrying a message argument. The no-argument constructor leaves the day
 * array null and both numbers zero.
 */
package com.drabenix.server.backup.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class BackupScheduleImpl implements BackupSchedule
{
    private static final String DAY_DELIM = ",";
    private static final String TIME_DELIM = ":";
    private static final String AM = "AM";
    private static final String PM = "PM";
    private static final int ONE_MINUTE_IN_MILSECS = 60*1000;
    private static final int ONE_HOUR_IN_MILSECS = 60*ONE_MINUTE_IN_MILSECS;
    private static final int HALFDAY_IN_MILSECS = 12*ONE_HOUR_IN_MILSECS;

    /**
     * Keys are lowercase three-letter names and lookup is case-sensitive, so "Mon" is rejected;
     * the string values are parsed to int when used.
     */
    private static final Map DAYS_MAP = new HashMap();
    static
    {
        DAYS_MAP.put("sun", "1");
        DAYS_MAP.put("mon", "2");
        DAYS_MAP.put("tue", "3");
        DAYS_MAP.put("wed", "4");
        DAYS_MAP.put("thu", "5");
        DAYS_MAP.put("fri", "6");
        DAYS_MAP.put("sat", "7");
    }

    private int[] m_daySchedule;
    private int m_timeSchedule;
    private int m_recurrence;

    public BackupScheduleImpl() { }

    public BackupScheduleImpl(String daySchedule, String timeSchedule,
                              int recurrence) throws TLException
    {
        parseBackupDaySchedule(daySchedule);
        parseBackupTimeSchedule(timeSchedule);
        setRecurrence(recurrence);
    }

    private void parseBackupDaySchedule(String daySchedule) throws TLException
    {
        if ((daySchedule == null) ||
            (daySchedule.length() < 1))
        {
            // A single 0 marks that no days were given; setRecurrence relies on it, and the map
            // never yields 0 for a real day.
            m_daySchedule = new int[1];
            m_daySchedule[0] = 0; //no day schedule
            return;
        }

        StringTokenizer st = new StringTokenizer(daySchedule, DAY_DELIM);
        int nTok = st.countTokens();
        // Only reached when the text holds nothing but commas, such as ",,", because empty input
        // has already returned above.
        if (nTok == 0)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "Unrecognize the day schedule request = "
                             + daySchedule;
            ex.setArguments(comment);
            throw ex;
        }
        m_daySchedule = new int[nTok];
        for(int i = 0; i < nTok; i++)
        {
            // Tokens are trimmed and kept in input order, duplicates included: "mon, wed,mon"
            // gives {2, 4, 2}.
            String key = st.nextToken().trim();
            if(!DAYS_MAP.containsKey(key))
            {
                BackupErrorException ex = new BackupErrorException();
                String comment = "Unrecognize the day schedule request = "
                                 + key;
                ex.setArguments(comment);
                throw ex;
            }
            else
            {
                m_daySchedule[i] = Integer.parseInt((String)DAYS_MAP.get(key));
            }
        }
    }

    private void parseBackupTimeSchedule(String timeSchedule) throws TLException
    {
        if (timeSchedule == null ||
            (timeSchedule.length() < 1))
        {
            // 0 stands both for midnight and for no time given, and the two cannot be told apart
            // afterwards.
            m_timeSchedule = 0;
            return;
        }

        boolean havePeriodDay = isHavingPeriodOfDay(timeSchedule);
        int indx = timeSchedule.indexOf(TIME_DELIM);
        if (indx < 0)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "invalid time schedule request = " + timeSchedule;
            ex.setArguments(comment);
            throw ex;
        }

        try
        {
            String sHour = timeSchedule.substring(0, indx).trim();
            int hour = getHours(havePeriodDay, sHour);
            // Exactly the two characters after the colon are taken, so "9:5" throws an index
            // error, and any text after them, such as " PM", plays no part in the minutes.
            String sMin = timeSchedule.substring(indx + 1, indx + 3).trim();
            int min = getMinutes(sMin);
            // Worked example: "9:30 PM" gives 9*3,600,000 + 30*60,000 = 34,200,000, and PM adds
            // 43,200,000 for 77,400,000; "14:05" gives 50,700,000.
            m_timeSchedule = hour*ONE_HOUR_IN_MILSECS + min*ONE_MINUTE_IN_MILSECS;
            if (havePeriodDay)
            {
                if (isPm(timeSchedule))
                {
                    m_timeSchedule += HALFDAY_IN_MILSECS;
                }
            }
        }
        catch (Exception e) //Number format or range error
        {
            // Every failure in the block ends here, including the range errors thrown by getHours
            // and getMinutes, and is rethrown with this one generic message.
            BackupErrorException ex = new BackupErrorException();
            String comment = "invalid time schedule request = " + timeSchedule;
            ex.setArguments(comment);
            throw ex;
        }
    }

    private boolean isHavingPeriodOfDay(String timeSchedule)
    {
        String tmp = timeSchedule.toUpperCase();
        // Uses an index greater than 0, so a marker at the very start of the string is ignored;
        // matching is case-insensitive, so "9:30 pm" counts.
        return (tmp.indexOf(AM) > 0) ||
               (tmp.indexOf(PM) > 0);
    }

    private int getHours(boolean havePeriodDay, String sHour) throws TLException
    {
        if (sHour.length() > 2)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "Invalid hour value given. This value must be at most"
                    + " 2 digits but found " + sHour;
            ex.setArguments(comment);
            throw ex;
        }

        int hour = Integer.parseInt(sHour);
        // With AM or PM the hour must be 0-11, so noon is written "0:00 PM" and "12:00 PM" is
        // rejected; without a marker, 0-23 is accepted.
        boolean isValidHour = (havePeriodDay ? (hour >= 0 && hour <= 11) :
                                (hour >= 0 && hour <= 23));
        if (!isValidHour)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "Hours value expected between 0-";
            comment += (havePeriodDay ? "11 " : "23 ");
            comment += " but found " + hour;
            ex.setArguments(comment);
            throw ex;
        }

        return hour;
    }

    private int getMinutes(String sMin) throws TLException
    {
        if (sMin.length() > 2)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "Invalid minute value given. This value must be at most"
                    + " 2 digits but found " + sMin;
            ex.setArguments(comment);
            throw ex;
        }

        int min = Integer.parseInt(sMin);
        boolean isValidMin = (min >= 0 && min <= 59);
        if (!isValidMin)
        {
            BackupErrorException ex = new BackupErrorException();
            String comment = "Minutes value expected between 0-59 but found " + min;
            ex.setArguments(comment);
            throw ex;
        }

        return min;
    }

    private boolean isPm(String timeSchedule)
    {
        String tmp = timeSchedule.toUpperCase();
        return tmp.indexOf(PM) > 0;
    }

    private void setRecurrence(int recurrence)
    {
        // Recurrence is dropped when no day was given, since parseBackupDaySchedule then stores
        // {0}; otherwise the value is kept without any range check.
        if (m_daySchedule[0] == 0) //no scheduling was given
        {
            m_recurrence = 0;
        }
        else
        {
            m_recurrence = recurrence;
        }
    }

    public int[] getDaySchedule()
    {
        return m_daySchedule;
    }

    public int getTimeSchedule()
    {
        return m_timeSchedule;
    }

    public int getRecurrence()
    {
        return m_recurrence;
    }

}
