package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Whether a backup ran on request or from its schedule.
 */
public class BackupRunType implements java.io.Serializable {

    public static final int IMMEDIATE_TYPE = 0;
    public static final BackupRunType IMMEDIATE = new BackupRunType(IMMEDIATE_TYPE, "immediate");
    public static final int SCHEDULED_TYPE = 1;
    public static final BackupRunType SCHEDULED = new BackupRunType(SCHEDULED_TYPE, "scheduled");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private BackupRunType(int type, String value) {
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
        result.put("immediate", IMMEDIATE);
        result.put("scheduled", SCHEDULED);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the BackupRunType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static BackupRunType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "BackupRunType");
        }
        return (BackupRunType) member;
    }
}
