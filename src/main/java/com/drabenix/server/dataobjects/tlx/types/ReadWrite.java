package com.drabenix.server.dataobjects.tlx.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Access profile of an in-memory cached collection.
 */
public class ReadWrite implements java.io.Serializable {

    public static final int VALUE_1_TYPE = 0;
    public static final ReadWrite VALUE_1 = new ReadWrite(VALUE_1_TYPE, "read-write");
    public static final int VALUE_2_TYPE = 1;
    public static final ReadWrite VALUE_2 = new ReadWrite(VALUE_2_TYPE, "read-only");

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
     * Enumeration of all types in this class.
     */
    public static Enumeration enumerate() {
        return _memberTable.elements();
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("read-write", VALUE_1);
        result.put("read-only", VALUE_2);
        return result;
    }

    /**
     * Keeps the constant unique when deserialized.
     */
    private java.lang.Object readResolve() {
        return valueOf(stringValue);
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
