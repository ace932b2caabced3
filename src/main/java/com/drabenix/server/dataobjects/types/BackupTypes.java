package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Kind of scheduled backup record: full, incremental, or excluded from the dataset backup.
 */
public class BackupTypes implements java.io.Serializable {

    public static final int FULL_TYPE = 0;
    public static final BackupTypes FULL = new BackupTypes(FULL_TYPE, "full");
    public static final int INCREMENTAL_TYPE = 1;
    public static final BackupTypes INCREMENTAL = new BackupTypes(INCREMENTAL_TYPE, "incremental");
    public static final int EXCLUDE_TYPE = 2;
    public static final BackupTypes EXCLUDE = new BackupTypes(EXCLUDE_TYPE, "exclude");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private BackupTypes(int type, String value) {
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
        result.put("exclude", EXCLUDE);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the BackupTypes named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static BackupTypes valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "BackupTypes");
        }
        return (BackupTypes) member;
    }
}
