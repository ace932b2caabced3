package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Language of a trigger body.
 */
public class TriggerType implements java.io.Serializable {

    public static final int XQUERY_TYPE = 0;
    public static final TriggerType XQUERY = new TriggerType(XQUERY_TYPE, "XQuery");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private TriggerType(int type, String value) {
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
        result.put("XQuery", XQUERY);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the TriggerType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static TriggerType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "TriggerType");
        }
        return (TriggerType) member;
    }
}
