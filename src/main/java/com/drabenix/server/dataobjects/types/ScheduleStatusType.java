package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Whether a schedule policy is in force.
 */
public class ScheduleStatusType implements java.io.Serializable {

    public static final int ACTIVE_TYPE = 0;
    public static final ScheduleStatusType ACTIVE = new ScheduleStatusType(ACTIVE_TYPE, "active");
    public static final int INACTIVE_TYPE = 1;
    public static final ScheduleStatusType INACTIVE = new ScheduleStatusType(INACTIVE_TYPE, "inactive");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private ScheduleStatusType(int type, String value) {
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
        result.put("active", ACTIVE);
        result.put("inactive", INACTIVE);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the ScheduleStatusType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static ScheduleStatusType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "ScheduleStatusType");
        }
        return (ScheduleStatusType) member;
    }
}
