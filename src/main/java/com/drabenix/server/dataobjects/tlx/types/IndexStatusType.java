package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * State of a value index on a node.
 */
public class IndexStatusType implements java.io.Serializable {

    public static final int PENDING_TYPE = 0;
    public static final IndexStatusType PENDING = new IndexStatusType(PENDING_TYPE, "pending");
    public static final int AVAILABLE_TYPE = 1;
    public static final IndexStatusType AVAILABLE = new IndexStatusType(AVAILABLE_TYPE, "available");
    public static final int UNAVAILABLE_TYPE = 2;
    public static final IndexStatusType UNAVAILABLE = new IndexStatusType(UNAVAILABLE_TYPE, "unavailable");
    public static final int ERROR_TYPE = 3;
    public static final IndexStatusType ERROR = new IndexStatusType(ERROR_TYPE, "error");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private IndexStatusType(int type, String value) {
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
        result.put("pending", PENDING);
        result.put("available", AVAILABLE);
        result.put("unavailable", UNAVAILABLE);
        result.put("error", ERROR);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the IndexStatusType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static IndexStatusType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "IndexStatusType");
        }
        return (IndexStatusType) member;
    }
}
