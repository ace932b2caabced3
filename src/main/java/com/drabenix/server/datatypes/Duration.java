package com.drabenix.server.datatypes;

/**
 * The <code>Duration</code> class represents the W3C XMLSchema Recommendation data type of duration.
 * 
 */
public class Duration
{
    public static int         LENGTH_IN_BYTES                             = 8;

    public static int         LENGTH_YEAR_MONTH_DURATION_CANONICAL_FORM   = 4;

    public static int         LENGTH_DATE_TIME_DURATION_CANONICAL_FORM    = 8;

    private static final int  SECONDS_IN_DAY                              = 86400;

    private static final int  SECONDS_IN_HOUR                             = 3600;

    private static final int  SECONDS_IN_MINUTE                           = 60;

    /**
     * One extra day is added for every full 4 years: 7 years gives 7 * 365 + 1 = 2556 days.
     */
    private static final int  LEAP_YEAR_PERIOD                            = 4;

    private static final int  AVERAGE_DAYS_PER_YEAR                       = 365;

    /**
     * One extra day is added for every full 2 months: 3 months gives 3 * 30 + 1 = 91 days.
     */
    private static final int  MONTHS_PERIOD_TO_GET_EXTRA_DAY             = 2;

    private static final int  AVERAGE_DAYS_PER_MONTH                      = 30;

    private static final int  NOT_FOUND                                   = -1;

    private static final char PERIOD_DESIGNATOR                           = 'P';

    private static final char YEAR_DESIGNATOR                             = 'Y';

    private static final char MONTH_DESIGNATOR                            = 'M';

    private static final char DAY_DESIGNATOR                              = 'D';

    private static final char TIME_DESIGNATOR                             = 'T';

    private static final char HOUR_DESIGNATOR                             = 'H';

    private static final char MINUTE_DESIGNATOR                           = 'M';

    private static final char SECOND_DESIGNATOR                           = 'S';

    /**
     * The portion of the lexical representation before the first 'T', if any.
     */
    private String            m_periodLexicalPart;

    /**
     * The lexical portion of the lexical representation after the first 'T'.
     */
    private String            m_timeLexicalPart;

    /**
     * Indicates if this duration uses time days/time constructs.
     */
    private boolean           m_hasTimePart;

    /**
     * The number of years recorded in the 'Y' portion of the representation.
     */
    private int               m_numberOfYears;

    /**
     * The number of months recorded in the 'M' portion of the representation.
     */
    private int               m_numberOfMonths;

    /**
     * The number of days recorded in the 'D' portion of the representation.
     */
    private int               m_numberOfDays;

    /**
     * The number of hours recorded in the 'H' portion of the representation.
     */
    private int               m_numberOfHours;

    /**
     * The number of minutes recorded in the 'M' portion of the representation.
     */
    private int               m_numberOfMinutes;

    /**
     * The number of seconds recorded in the 'S' portion of the representation.
     */
    private long              m_numberOfSeconds;

    /**
     * The number of seconds of the remaining incomplete day.
     */
    private int               m_numberOfSecondsOfRemainDay;

    /**
     * Initializes the <code>Duration</code> class with the passed in char array representation from the lexical
     * string.
     * 
     * @param value
     *            The char array representation.
     * @param offSet
     *            The position from which to begin parsing.
     * @param length
     *            The number of characters to be parsed.
     */
    public Duration(char[] value, int offSet, int length)
    {
        // Throws IndexOutOfBoundsException if offSet and length do not lie inside value.
        String lexicalString = new String(value, offSet, length);

        // Order matters: initialize() splits the text at 'T' and parseDuration() reads each field.
        // computeNumberOfSeconds() then folds them together with +=, so it must run last and only
        // once.
        initialize(lexicalString);
        parseDuration();
        computeNumberOfSeconds();
    }

    /**
     * Returns a computed number of seconds that approximates this durations exact time.
     * 
     * @return The number of seconds.
     */
    public long getNumberOfSeconds()
    {
        return m_numberOfSeconds;
    };

    /**
     * Returns a computed number of days that approximates this durations exact time.
     * 
     * @return The number of days.
     */
    public int getNumberOfDays()
    {
        return m_numberOfDays;
    }

    /**
     * Returns the number of seconds of the remaining incomplete day.
     * 
     * @return Number of seconds of the remaining incomplete day.
     */
    public int getNumberOfSecondsOfRemainDay()
    {
        return m_numberOfSecondsOfRemainDay;
    }

    /**
     * Computes the number of seconds in this duration and stores the value for later retrieval.
     */
    private void computeNumberOfSeconds()
    {
        // Days accumulate in place, so getNumberOfDays() returns the D field plus the years and
        // months converted to days. Example: P1Y2M3DT4H5M6S gives 3 + 365 + 61 = 429 days.
        m_numberOfDays += convertYearsToDays();
        m_numberOfDays += convertMonthsToDays();

        // Seconds are not added here because parseTimePart() already stored them. For
        // P1Y2M3DT4H5M6S this is 14400 + 300 = 14700, and the total is 6 + 429 * 86400 + 14700 =
        // 37080306 seconds.
        m_numberOfSecondsOfRemainDay = m_numberOfHours * SECONDS_IN_HOUR + m_numberOfMinutes
                                    * SECONDS_IN_MINUTE;

        //  convert days and other fields to seconds
        m_numberOfSeconds += (m_numberOfDays * (long) SECONDS_IN_DAY + m_numberOfSecondsOfRemainDay);
    }

    /**
     * Converts the number of years in this duration into days.
     * 
     * @return The number of years converted to days.
     */
    private int convertYearsToDays()
    {
        int daysI = 0;

        // Zero or negative years contribute no days.
        if (m_numberOfYears > 0)
        {
            int additionalDaysForLeapYear = m_numberOfYears / LEAP_YEAR_PERIOD;
            daysI = (m_numberOfYears * AVERAGE_DAYS_PER_YEAR) + additionalDaysForLeapYear;
        }

        return daysI;
    }

    /**
     * Converts the number of months in this duration into days.
     * 
     * @return The number of months converted to days.
     */
    private int convertMonthsToDays()
    {
        int daysI = 0;

        if (m_numberOfMonths > 0)
        {
            int additionalDaysForLeapYear = m_numberOfMonths / MONTHS_PERIOD_TO_GET_EXTRA_DAY;
            daysI = (m_numberOfMonths * AVERAGE_DAYS_PER_MONTH) + additionalDaysForLeapYear;
        }

        return daysI;
    }

    /*   ****************************************************************************************
     * Function:    parseDuration().
     ****************************************************************************************** */
    /**
     * Parses the lexical representation and determines the elapsed amount of seconds.
     * <p>
     * Possible forms of the string representation.
     * <ul>
     * <li>PnYnMnDTnHnMnS, nYnMnDTnHnMnS, nMnDTnHnMnS, nDTnHnMnS, PnYnMTnHnMnS, PnYnMnDT</li>
     * <li>PnYnMnD, PnYnMTnHnMnS, PnYnMTnHnM, PnYnMTnH, PnYnMT, nDTnHnMnS, nDTnHnM, nDTnH, nDT, nYnTnDTnHnMnS, nYnM,
     * PnY, nMTnM</li> Note: the order of time designators must be the following; YMDTHMS.
     * </ul>
     */
    private void parseDuration()
    {
        parsePeriodPart();
        parseTimePart();
    }

    /**
     * Parses the period portion of the string representation of the duration.
     */
    private void parsePeriodPart()
    {
        // Offset 0 is the 'P' that starts the period part; each field is the text between the
        // previous designator and its own.
        int offsetI = 0;
        int indexI = m_periodLexicalPart.indexOf(YEAR_DESIGNATOR);
        if (indexI != NOT_FOUND)
        {
            char[] tempArray = getCharBufferFromOffset(m_periodLexicalPart, offsetI, indexI);
            m_numberOfYears = IntegerExtension.parseInt(tempArray, 0, tempArray.length);
            offsetI = indexI;
        }

        // This 'M' can only mean months, because minutes live in m_timeLexicalPart after the split
        // at 'T'.
        indexI = m_periodLexicalPart.indexOf(MONTH_DESIGNATOR);
        if (indexI != NOT_FOUND)
        {
            char[] tempArray = getCharBufferFromOffset(m_periodLexicalPart, offsetI, indexI);
            m_numberOfMonths = IntegerExtension.parseInt(tempArray, 0, tempArray.length);
            offsetI = indexI;
        }

        indexI = m_periodLexicalPart.indexOf(DAY_DESIGNATOR);
        if (indexI != NOT_FOUND)
        {
            char[] tempArray = getCharBufferFromOffset(m_periodLexicalPart, offsetI, indexI);
            m_numberOfDays = IntegerExtension.parseInt(tempArray, 0, tempArray.length);
            offsetI = indexI;
        }
    }

    /**
     * Parses the time portion of the string representation of the duration. the order of time designators must be the
     * following; H,M,S.
     */
    private void parseTimePart()
    {
        // Without a 'T' the hour, minute and second fields stay 0.
        if (true == m_hasTimePart)
        {
            // Offset 0 is the 'T' that starts the time part.
            int offsetI = 0;
            int indexI = m_timeLexicalPart.indexOf(HOUR_DESIGNATOR);
            if (indexI != NOT_FOUND)
            {
                char[] tempArray = getCharBufferFromOffset(m_timeLexicalPart, offsetI, indexI);
                m_numberOfHours = IntegerExtension.parseInt(tempArray, 0, tempArray.length);
                offsetI = indexI;
            }

            indexI = m_timeLexicalPart.indexOf(MINUTE_DESIGNATOR);
            if (indexI != NOT_FOUND)
            {
                char[] tempArray = getCharBufferFromOffset(m_timeLexicalPart, offsetI, indexI);
                m_numberOfMinutes = IntegerExtension.parseInt(tempArray, 0, tempArray.length);
                offsetI = indexI;
            }

            indexI = m_timeLexicalPart.indexOf(SECOND_DESIGNATOR);
            if (indexI != NOT_FOUND)
            {
                // Only whole seconds are kept, so 6.75S parses as 6.
                char[] tempArray = getSecondsCharBufferFromOffset(offsetI, indexI);
                m_numberOfSeconds = LongExtension.parseLong(tempArray, 0, tempArray.length);
                offsetI = indexI;
            }
        }
    }

    /**
     * Retrieves the non-decimal portion of the seconds value.
     * 
     * @param offset
     *            Position on where to start.
     * @param length
     *            ending length for the given buffer.
     * @return A parsed char array.
     */
    private char[] getSecondsCharBufferFromOffset(int offset, int length)
    {
        String result = m_timeLexicalPart.substring(offset + 1, length);
        int decimal = result.indexOf('.');
        char[] tempArray;

        // The fraction is dropped, not rounded: "6.75" becomes "6".
        if (decimal != NOT_FOUND)
        {
            tempArray = result.substring(0, decimal).toCharArray();
        }
        else
        {
            tempArray = result.toCharArray();
        }

        return tempArray;
    }

    /**
     * Used to retrieve the elements of the period of duration.
     * 
     * @param buffer
     *            The <code>char</code> array buffer to be checked.
     * @param start
     *            The starting index.
     * @param end
     *            The ending index.
     * @return A <code>char</code> buffer that represents the period in the duration.
     */
    private char[] getCharBufferFromOffset(String buffer, int start, int end)
    {
        // start is the index of the previous designator, so +1 skips it, and end, the designator
        // itself, is excluded. Example: "P12Y" with start 0 and end 3 gives "12".
        return buffer.substring(start + 1, end).toCharArray();
    }

    /**
     * Initializes the class state.
     * 
     * @param value
     *            The lexical representation.
     */
    private void initialize(String value)
    {
        // All counts are reset because parsing only sets the fields whose designator is present.
        m_numberOfYears = 0;
        m_numberOfMonths = 0;
        m_numberOfDays = 0;
        m_numberOfHours = 0;
        m_numberOfMinutes = 0;
        m_numberOfSeconds = 0;

        // The period part runs from 'P' up to the 'T' and the time part keeps the 'T': "P1DT2H"
        // splits into "P1D" and "T2H".
        int periodI = value.indexOf(PERIOD_DESIGNATOR);
        int timeI = value.indexOf(TIME_DESIGNATOR);
        if (timeI != NOT_FOUND)
        {
            m_hasTimePart = true;
            m_periodLexicalPart = value.substring(periodI, timeI);
            m_timeLexicalPart = value.substring(timeI);
        }
        else
        {
            m_hasTimePart = false;
            m_periodLexicalPart = value.substring(periodI);
            m_timeLexicalPart = null;
        }
    }
}
