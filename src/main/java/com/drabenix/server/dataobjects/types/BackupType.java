package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Kind of backup: full or incremental.
 */
public class BackupType implements java.io.Serializable {

    public static final int FULL_TYPE = 0;
    public static final BackupType FULL = new BackupType(FULL_TYPE, "full");
    public static final int INCREMENTAL_TYPE = 1;
    public static final BackupType INCREMENTAL = new BackupType(INCREMENTAL_TYPE, "incremental");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private BackupType(int type, String value) {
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
        result.put("full", FULL);
        result.put("incremental", INCREMENTAL);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the BackupType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static BackupType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "BackupType");
        }
        return (BackupType) member;
    }
}
