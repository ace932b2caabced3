package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Outcome of a backup run; active (1) marks a backup still running.
 */
public class BackupStatus implements java.io.Serializable {

    public static final int COMPLETE_TYPE = 0;
    public static final BackupStatus COMPLETE = new BackupStatus(COMPLETE_TYPE, "complete");
    public static final int ACTIVE_TYPE = 1;
    public static final BackupStatus ACTIVE = new BackupStatus(ACTIVE_TYPE, "active");
    public static final int ERROR_TYPE = 2;
    public static final BackupStatus ERROR = new BackupStatus(ERROR_TYPE, "error");
    public static final int CANCELLED_TYPE = 3;
    public static final BackupStatus CANCELLED = new BackupStatus(CANCELLED_TYPE, "cancelled");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private BackupStatus(int type, String value) {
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
        result.put("complete", COMPLETE);
        result.put("active", ACTIVE);
        result.put("error", ERROR);
        result.put("cancelled", CANCELLED);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the BackupStatus named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static BackupStatus valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "BackupStatus");
        }
        return (BackupStatus) member;
    }
}
