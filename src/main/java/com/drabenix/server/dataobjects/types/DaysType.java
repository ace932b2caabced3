/*
 * Fixed set of day values for the recurs/@days setting, each pairing an int code with the exact
 * string it is written as. The eight instances are built once as static constants. init() then
 * indexes them by string so that valueOf() can turn text back into the shared instance, while
 * toString() and getType() give back the text and the code.
 */
package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Day names accepted in recurs/@days; All stands for every day.
 */
public class DaysType implements java.io.Serializable {

    /**
     * Codes run from 0 for Monday to 6 for Sunday, and ALL takes 7, one past the last day.
     */
    public static final int MONDAY_TYPE = 0;
    public static final DaysType MONDAY = new DaysType(MONDAY_TYPE, "Monday");
    public static final int TUESDAY_TYPE = 1;
    public static final DaysType TUESDAY = new DaysType(TUESDAY_TYPE, "Tuesday");
    public static final int WEDNESDAY_TYPE = 2;
    public static final DaysType WEDNESDAY = new DaysType(WEDNESDAY_TYPE, "Wednesday");
    public static final int THURSDAY_TYPE = 3;
    public static final DaysType THURSDAY = new DaysType(THURSDAY_TYPE, "Thursday");
    public static final int FRIDAY_TYPE = 4;
    public static final DaysType FRIDAY = new DaysType(FRIDAY_TYPE, "Friday");
    public static final int SATURDAY_TYPE = 5;
    public static final DaysType SATURDAY = new DaysType(SATURDAY_TYPE, "Saturday");
    public static final int SUNDAY_TYPE = 6;
    public static final DaysType SUNDAY = new DaysType(SUNDAY_TYPE, "Sunday");
    public static final int ALL_TYPE = 7;
    public static final DaysType ALL = new DaysType(ALL_TYPE, "All");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private DaysType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    /**
     * Keys are the same strings the constructors store, so valueOf(x.toString()) returns x for
     * every member. A constant still null here would make Hashtable.put throw NullPointerException
     * and fail class initialization.
     */
    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("Monday", MONDAY);
        result.put("Tuesday", TUESDAY);
        result.put("Wednesday", WEDNESDAY);
        result.put("Thursday", THURSDAY);
        result.put("Friday", FRIDAY);
        result.put("Saturday", SATURDAY);
        result.put("Sunday", SUNDAY);
        result.put("All", ALL);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the DaysType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static DaysType valueOf(String arg) {
        Object member = null;
        // The guard sends null on to the IllegalArgumentException below, because
        // Hashtable.get(null) would throw NullPointerException instead.
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "DaysType");
        }
        return (DaysType) member;
    }
}
