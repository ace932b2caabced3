package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * State of a collection's full-text index: available, or pending while it is built.
 */
public class FulltextStatusType implements java.io.Serializable {

    public static final int AVAILABLE_TYPE = 0;
    public static final FulltextStatusType AVAILABLE = new FulltextStatusType(AVAILABLE_TYPE, "available");
    public static final int PENDING_TYPE = 1;
    public static final FulltextStatusType PENDING = new FulltextStatusType(PENDING_TYPE, "pending");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private FulltextStatusType(int type, String value) {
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
        result.put("available", AVAILABLE);
        result.put("pending", PENDING);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the FulltextStatusType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static FulltextStatusType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "FulltextStatusType");
        }
        return (FulltextStatusType) member;
    }
}
