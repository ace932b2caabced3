package com.drabenix.server.datatypes;

import com.drabenix.util.ISODate;

import java.text.ParseException;
import java.util.Calendar;

import org.exolab.castor.types.Time;

/**
 * The <code>CalendarExtension</code> class is a data type to represent the XMLSchema date/time data types.
 * 
 */
public class CalendarExtension
{
    /**
     * The number of days elapsed since the epoch for the current date.
     */
    private int                 m_numberOfDaysI;

    /**
     * The minutes off-set from GMT time zone (i.e., current time zone derived from current millis).
     */
    private short               m_timezoneAdjustmentF;

    /**
     * Current elapsed milliseconds of the current date.
     */
    private long                m_currentTimeOfDayL;

    /**
     * Flag, indicating if the time specifies a time zone.
     */
    private boolean             m_hasTimeZone;

    /**
     * Number of millisecond in a second.
     */
    public static final int     MILLISECONDS_IN_SECOND = 1000;

    /**
     * Number of millisecond in a minute.
     */
    public static final int     MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * 60;

    /**
     * Number of millisecond in an hour.
     */
    public static final int     MILLISECONDS_IN_HOUR   = MILLISECONDS_IN_MINUTE * 60;

    /**
     * Number of millisecond in a day.
     */
    public static final int     MILLISECONDS_IN_DAY    = MILLISECONDS_IN_HOUR * 24;

    /**
     * Number of millisecond in a non-leap year (computed in <code>int</code> arithmetic).
     */
    public static final int     MILLISECONDS_IN_YEAR   = MILLISECONDS_IN_DAY * 365;

    /**
     * The <code>Calendar</code> instance which is the primary object representation of the <code>CalendarExtension</code> class.
     */
    private Calendar            m_currentCalendar;

    /**
     * Initializes an instance of this class with the current date and time.
     */
    public CalendarExtension()
    {
        // m_hasTimeZone is still false here, so the time zone adjustment is set to Short.MIN_VALUE
        // rather than computed.
        m_currentCalendar = Calendar.getInstance();
        calculateDetailTimeFields();
    }

    /**
     * Initializes an instance of this class with the passed in <code>Calendar</code> object.
     * 
     * @param current
     *            The <code>Calendar</code> object to be used to initialize this object.
     */
    public CalendarExtension(Calendar current)
    {
        // The caller's Calendar is kept by reference, so later changes to it show in getCalendar()
        // but not in the day and time-of-day fields computed below.
        m_currentCalendar = current;
        calculateDetailTimeFields();
    }

    /**
     * Initializes an instance of this class with the given data type time.
     * 
     * @param time
     *            The <code>Time</code> instance.
     */
    public CalendarExtension(Time time)
    {
        m_currentCalendar = Calendar.getInstance();
        // Only hour, minute and second are used, taken as milliseconds since the epoch. Example:
        // 01:30:00 gives 3600000 + 1800000 = 5400000.
        m_currentCalendar.setTimeInMillis(time.getHour() * MILLISECONDS_IN_HOUR + 
                time.getMinute() * MILLISECONDS_IN_MINUTE + time.getSeconds() * MILLISECONDS_IN_SECOND);
        calculateDetailTimeFields();
    }

    /**
     * Initializes an instance of this class with the given char array's portion.
     * 
     * @param chars
     *            The <code>char</code> array.
     * @param offSet
     *            The starting position within the array.
     * @param length
     *            The number of characters to copy into our internal buffer.
     * @throws ParseException
     *             Thrown if the buffer does not represent a valid ISO 8601 date.
     */
    public CalendarExtension(char[] chars, int offSet, int length) throws ParseException
    {
        // setValue assigns the calendar and the time zone flag before computing the derived
        // fields; if parsing fails no instance is created.
        setValue(chars, offSet, length);
    }

    /**
     * Returns if a time zone adjustment was present.
     * 
     * @return True if a time zone adjustment was present.
     */
    public boolean hasTimeZoneAdjustment()
    {
        return m_hasTimeZone;
    }

    /**
     * Calculates the diff between another time object and the currently stored value object.
     * 
     * @param other
     *            The other <code>Calendar</code> object to perform the diff calc with.
     * @return The difference MILLISECONDS between the currently stored value object and another passed in value.
     */
    public long duration(Calendar other)
    {
        // Zone and daylight offsets are added to each side so the two calendars are compared by
        // local wall-clock time. Math.abs makes the result the same whichever one is later.
        long myTimeI = m_currentCalendar.getTime().getTime() + m_currentCalendar.get(Calendar.ZONE_OFFSET) +
                m_currentCalendar.get(Calendar.DST_OFFSET);
        long otherI = other.getTime().getTime() + other.get(Calendar.ZONE_OFFSET) +
                other.get(Calendar.DST_OFFSET);

        return Math.abs(otherI - myTimeI);
    }

    /*   ****************************************************************************************
     * Function:    calculateDetailTimeFields().
     ****************************************************************************************** */
    /**
     * Calculates the various detailed time fields from the stored value of the given date.
     */
    private void calculateDetailTimeFields()
    {
        // Short.MIN_VALUE marks a value without a time zone. Otherwise the offset is in minutes,
        // e.g. 19800000 ms / 60000 = 330.
        if (m_hasTimeZone)
        {
            m_timezoneAdjustmentF = (short) (m_currentCalendar.getTimeZone().getOffset(m_currentCalendar.getTimeInMillis()) / 
                                                                                        (float) MILLISECONDS_IN_MINUTE);
        }
        else
        {
            m_timezoneAdjustmentF = Short.MIN_VALUE;
        }

        // Integer division truncates toward zero, so an instant within the first day before the
        // epoch also gives day 0.
        m_numberOfDaysI = (int) (m_currentCalendar.getTimeInMillis() / MILLISECONDS_IN_DAY);

        long value = m_currentCalendar.getTimeInMillis();

        // Remainder after whole days, which is negative before the epoch. Example: -1000 gives 0
        // whole days, so -1000 here.
        m_currentTimeOfDayL = value - (int) (value / MILLISECONDS_IN_DAY) * (long) MILLISECONDS_IN_DAY;

        // A negative remainder is moved into the range 0 to MILLISECONDS_IN_DAY - 1, so -1000
        // becomes 86399000.
        if (value < 0)
        {
            if (m_currentTimeOfDayL < 0)
            {
                m_currentTimeOfDayL += MILLISECONDS_IN_DAY;
            }
        }
    }

    /**
     * Returns the stored <code>Calendar</code> object to the user.
     * 
     * @return The stored <code>Calendar</code> object.
     */
    public Calendar getCalendar()
    {
        return m_currentCalendar;
    }

    /**
     * Returns the stored elapsed time for the represented date.
     * 
     * @return The stored elapsed milliseconds.
     */
    public long getTimeOfDayInMillis()
    {
        return m_currentTimeOfDayL;
    }

    /**
     * Returns the stored elapsed time for the represented date in seconds.
     * 
     * @return The stored elapsed seconds.
     */
    public int getTimeOfDayInSeconds()
    {
        return (int) (m_currentTimeOfDayL / MILLISECONDS_IN_SECOND);
    }

    /**
     * Returns the number of days stored in this object, which is a relativity measurement.
     * 
     * @return The number of days from the date this object represents.
     */
    public int getDateInDays()
    {
        return m_numberOfDaysI;
    }

    /**
     * Returns the amount of time adjusted per this date.
     * 
     * @return The time zone adjustment.
     */
    public short getTimezoneAdjustment()
    {
        return m_timezoneAdjustmentF;
    }

    /**
     * Sets the value of this class with the passed in <code>char</code> array.
     * 
     * @param chars
     *            The <code>char</code> array.
     * @param offset
     *            The starting offset within the <code>char</code> array.
     * @param lengthI
     *            The length of which to copy from the buffer.
     * @throws ParseException
     *             Thrown if the passed in buffer does not represent a valid ISO 8601 date.
     */
    public void setValue(char[] chars, int offset, int lengthI) throws ParseException
    {
        // Throws IndexOutOfBoundsException if offset and lengthI do not lie inside chars.
        String dateString = String.copyValueOf(chars, offset, lengthI);

        // ISODate throws ParseException before any field is assigned, so a failed call leaves this
        // object unchanged.
        ISODate date = new ISODate(dateString);

        m_currentCalendar = date.getCalendar();

        // Must be set before calculateDetailTimeFields(), which reads it to choose between a
        // minute offset and Short.MIN_VALUE.
        m_hasTimeZone = date.hasTimeZone();

        calculateDetailTimeFields();
    }

    /*   ****************************************************************************************
     * Function:    setTimeValue().
     ****************************************************************************************** */
    /**
     * Sets the value of this class with the passed in <code>char</code> array.
     * 
     * @param chars
     *            The <code>char</code> array.
     * @throws ParseException
     *             Thrown if the passed in buffer does not represent a valid ISO 8601 date.
     */
    public void setTimeValue(char[] chars) throws ParseException
    {
        // Same steps as setValue, but the whole array is parsed.
        ISODate date = new ISODate(chars);

        m_currentCalendar = date.getCalendar();

        m_hasTimeZone = date.hasTimeZone();

        calculateDetailTimeFields();
    }
    
    @Override
    public String toString()
    {
        return parse();
    }

    /**
     * Writes year-month-dayThour:minute:second with no fractional seconds, time zone or era.
     */
    protected String parse()
    {
        int year = m_currentCalendar.get(Calendar.YEAR);
        int month = m_currentCalendar.get(Calendar.MONTH);
        int day = m_currentCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = m_currentCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = m_currentCalendar.get(Calendar.MINUTE);
        int second = m_currentCalendar.get(Calendar.SECOND);
        
        StringBuffer buffer = new StringBuffer();
        // The year is not zero padded, so year 5 is written as "5".
        buffer.append(Integer.toString(year));
        // Calendar.MONTH is zero based, so January (0) is written as "01".
        buffer.append('-').append(makeNumber(++month));
        buffer.append('-').append(makeNumber(day));
        buffer.append('T').append(makeNumber(hour));
        buffer.append(':').append(makeNumber(minute));
        buffer.append(':').append(makeNumber(second));
        
        return buffer.toString();
    }
    
    private String makeNumber(int number)
    {
        StringBuffer buffer = new StringBuffer();
        // Pads single digits to two places, so 7 becomes "07"; the calendar fields passed here are
        // not negative.
        if (number < 10)
        {
            buffer.append("0");
        }
        
        buffer.append(Integer.toString(number));
        
        return buffer.toString();
    }
}
