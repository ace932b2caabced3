package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Unit of recurs/@every, in the order of its codes 0 to 6.
 */
public class EveryType implements java.io.Serializable {

    public static final int SECOND_TYPE = 0;
    public static final EveryType SECOND = new EveryType(SECOND_TYPE, "second");
    public static final int MINUTE_TYPE = 1;
    public static final EveryType MINUTE = new EveryType(MINUTE_TYPE, "minute");
    public static final int HOUR_TYPE = 2;
    public static final EveryType HOUR = new EveryType(HOUR_TYPE, "hour");
    public static final int DAY_TYPE = 3;
    public static final EveryType DAY = new EveryType(DAY_TYPE, "day");
    public static final int WEEK_TYPE = 4;
    public static final EveryType WEEK = new EveryType(WEEK_TYPE, "week");
    public static final int MONTH_TYPE = 5;
    public static final EveryType MONTH = new EveryType(MONTH_TYPE, "month");
    public static final int YEAR_TYPE = 6;
    public static final EveryType YEAR = new EveryType(YEAR_TYPE, "year");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private EveryType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("second", SECOND);
        result.put("minute", MINUTE);
        result.put("hour", HOUR);
        result.put("day", DAY);
        result.put("week", WEEK);
        result.put("month", MONTH);
        result.put("year", YEAR);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the EveryType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static EveryType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "EveryType");
        }
        return (EveryType) member;
    }
}
