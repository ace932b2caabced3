package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Level a backup was taken at: the whole server, one database, one collection, or all databases.
 */
public class BackupLevel implements java.io.Serializable {

    public static final int SERVER_TYPE = 0;
    public static final BackupLevel SERVER = new BackupLevel(SERVER_TYPE, "server");
    public static final int DATABASE_TYPE = 1;
    public static final BackupLevel DATABASE = new BackupLevel(DATABASE_TYPE, "database");
    public static final int COLLECTION_TYPE = 2;
    public static final BackupLevel COLLECTION = new BackupLevel(COLLECTION_TYPE, "collection");
    public static final int ALL_TYPE = 3;
    public static final BackupLevel ALL = new BackupLevel(ALL_TYPE, "all");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private BackupLevel(int type, String value) {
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
        result.put("server", SERVER);
        result.put("database", DATABASE);
        result.put("collection", COLLECTION);
        result.put("all", ALL);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the BackupLevel named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static BackupLevel valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "BackupLevel");
        }
        return (BackupLevel) member;
    }
}
