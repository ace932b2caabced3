package com.drabenix.server.backup;

import com.drabenix.error.server.InvalidBackupScheduleDayException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The day of the week to perform a backup on.
 */
public class DayOfWeek {

    /**
     * The number assigned to Sunday.
     */
    public static final int SUNDAY_DAY_NUMBER    = 0;

    /**
     * The number assigned to Monday.
     */
    public static final int MONDAY_DAY_NUMBER    = 1;

    /**
     * The number assigned to Tuesday.
     */
    public static final int TUESDAY_DAY_NUMBER   = 2;

    /**
     * The number assigned to Wednesday.
     */
    public static final int WEDNESDAY_DAY_NUMBER = 3;

    /**
     * The number assigned to Thursday.
     */
    public static final int THURSDAY_DAY_NUMBER  = 4;

    /**
     * The number assigned to Friday.
     */
    public static final int FRIDAY_DAY_NUMBER    = 5;

    /**
     * The number assigned to Saturday.
     */
    public static final int SATURDAY_DAY_NUMBER  = 6;

    /**
     * Represents the day Sunday.
     */
    public static final DayOfWeek SUNDAY    = new DayOfWeek(
        "sunday", DayOfWeek.SUNDAY_DAY_NUMBER
    );

    /**
     * Represents the day Monday.
     */
    public static final DayOfWeek MONDAY    = new DayOfWeek(
        "monday", DayOfWeek.MONDAY_DAY_NUMBER
    );

    /**
     * Represents the day Tuesday.
     */
    public static final DayOfWeek TUESDAY   = new DayOfWeek(
        "tuesday", DayOfWeek.TUESDAY_DAY_NUMBER
    );

    /**
     * Represents the day Wednesday.
     */
    public static final DayOfWeek WEDNESDAY = new DayOfWeek(
        "wednesday", DayOfWeek.WEDNESDAY_DAY_NUMBER
    );

    /**
     * Represents the day Thursday.
     */
    public static final DayOfWeek THURSDAY  = new DayOfWeek(
        "thursday", DayOfWeek.THURSDAY_DAY_NUMBER
    );

    /**
     * Represents the day Friday.
     */
    public static final DayOfWeek FRIDAY    = new DayOfWeek(
        "friday", DayOfWeek.FRIDAY_DAY_NUMBER
    );

    /**
     * Represents the day Saturday.
     */
    public static final DayOfWeek SATURDAY  = new DayOfWeek(
        "saturday", DayOfWeek.SATURDAY_DAY_NUMBER
    );

    private final String m_dayString;
    private final int    m_dayNumberI;

    /**
     * Register all of the days of week with the DAYS_OF_WEEK map.
     */
    private static final Map DAYS_OF_WEEK = new HashMap();
    static {
        // This block must stay below the day constants. Static fields initialize in textual order,
        // so an earlier block would call toString on null and throw NullPointerException. The keys
        // are the lowercase names, which is why lookups lowercase their input.
        DAYS_OF_WEEK.put(DayOfWeek.SUNDAY.toString(), DayOfWeek.SUNDAY);
        DAYS_OF_WEEK.put(DayOfWeek.MONDAY.toString(), DayOfWeek.MONDAY);
        DAYS_OF_WEEK.put(DayOfWeek.TUESDAY.toString(), DayOfWeek.TUESDAY);
        DAYS_OF_WEEK.put(
            DayOfWeek.WEDNESDAY.toString(), DayOfWeek.WEDNESDAY
        );
        DAYS_OF_WEEK.put(DayOfWeek.THURSDAY.toString(), DayOfWeek.THURSDAY);
        DAYS_OF_WEEK.put(DayOfWeek.FRIDAY.toString(), DayOfWeek.FRIDAY);
        DAYS_OF_WEEK.put(DayOfWeek.SATURDAY.toString(), DayOfWeek.SATURDAY);
    }

    /**
     * Create a new instance of DayOfWeek. This is private so that only
     * the predefined days of week exist.
     *
     * @param dayString
     *    The day of week as a string.
     * @param dayNumberI
     *    The day of week to use for the internal schedule service.
     */
    private DayOfWeek(final String dayString, final int dayNumberI) {
        m_dayString = dayString;
        m_dayNumberI = dayNumberI;
    }

    /**
     * Return the DayOfWeek instance that matches the given day
     * of week name.
     *
     * @param dayName
     *    The name of the day of week to lookup.
     *
     * @return
     *    The DayOfWeek instance that matches the given day of week name.
     */
    public static DayOfWeek getDayOfWeek(final String dayName)
        throws InvalidBackupScheduleDayException
    {
        // Lowercasing makes the lookup case-insensitive, e.g. "MONDAY" and "Monday" both give
        // MONDAY. A null dayName throws NullPointerException here, not
        // InvalidBackupScheduleDayException.
        final String lowerName = dayName.toLowerCase();
        final DayOfWeek dayOfWeek = (DayOfWeek)DAYS_OF_WEEK.get(
            lowerName
        );

        if (dayOfWeek == null) {
            final InvalidBackupScheduleDayException ibsde =
                new InvalidBackupScheduleDayException();

            // The caller's original spelling, not the lowercased form, is passed as the error
            // argument.
            ibsde.setArguments(dayName);
            throw (ibsde);
        }

        return (dayOfWeek);
    }

    /**
     * Return the day number associated with this day of week.
     *
     * @return
     *    The day number associated with this day of week.
     */
    public int getDayNumber() {
        // Numbers run from 0 for Sunday to 6 for Saturday. Only the seven constants exist, so
        // instances can be compared with ==.
        return (m_dayNumberI);
    }

    /**
     * Return an iterator to all of the days of week defined for use.
     *
     * @return
     *    An iterator over all of the defined days of week.
     */
    public static Iterator iterator() {
        // The map is a HashMap, so the days are not guaranteed to come out in week order.
        return (DayOfWeek.DAYS_OF_WEEK.values().iterator());
    }

    /**
     * Get the string form of this day of week.
     *
     * @return
     *    The day of week as a string.
     */
    public String toString() {
        return (m_dayString);
    }
}
