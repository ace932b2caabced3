package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * Access profile of an in-memory cached collection; read-write (1) is the default.
 */
public class ReadWrite implements java.io.Serializable {

    public static final int VALUE_0_TYPE = 0;
    public static final ReadWrite VALUE_0 = new ReadWrite(VALUE_0_TYPE, "read-only");
    public static final int VALUE_1_TYPE = 1;
    public static final ReadWrite VALUE_1 = new ReadWrite(VALUE_1_TYPE, "read-write");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private ReadWrite(int type, String value) {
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
        result.put("read-only", VALUE_0);
        result.put("read-write", VALUE_1);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the ReadWrite named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static ReadWrite valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "ReadWrite");
        }
        return (ReadWrite) member;
    }
}
