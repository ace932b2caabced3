package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * Default visibility given to newly allocated nodes; invisible (1) hides them.
 */
public class Visibility implements java.io.Serializable {

    public static final int VISIBLE_TYPE = 0;
    public static final Visibility VISIBLE = new Visibility(VISIBLE_TYPE, "visible");
    public static final int INVISIBLE_TYPE = 1;
    public static final Visibility INVISIBLE = new Visibility(INVISIBLE_TYPE, "invisible");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private Visibility(int type, String value) {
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
        result.put("visible", VISIBLE);
        result.put("invisible", INVISIBLE);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the Visibility named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static Visibility valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "Visibility");
        }
        return (Visibility) member;
    }
}
