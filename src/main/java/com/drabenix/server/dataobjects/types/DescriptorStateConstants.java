package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * State of a data source: open or closed.
 */
public class DescriptorStateConstants implements java.io.Serializable {

    public static final int OPEN_TYPE = 0;
    public static final DescriptorStateConstants OPEN = new DescriptorStateConstants(OPEN_TYPE, "open");
    public static final int CLOSED_TYPE = 1;
    public static final DescriptorStateConstants CLOSED = new DescriptorStateConstants(CLOSED_TYPE, "closed");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private DescriptorStateConstants(int type, String value) {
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
        result.put("open", OPEN);
        result.put("closed", CLOSED);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the DescriptorStateConstants named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static DescriptorStateConstants valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "DescriptorStateConstants");
        }
        return (DescriptorStateConstants) member;
    }
}
