package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * Whether a node's content is full-text indexed.
 */
public class FulltextStatus implements java.io.Serializable {

    public static final int INDEXED_TYPE = 0;
    public static final FulltextStatus INDEXED = new FulltextStatus(INDEXED_TYPE, "indexed");
    public static final int NOT_INDEXED_TYPE = 1;
    public static final FulltextStatus NOT_INDEXED = new FulltextStatus(NOT_INDEXED_TYPE, "not-indexed");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private FulltextStatus(int type, String value) {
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
        result.put("indexed", INDEXED);
        result.put("not-indexed", NOT_INDEXED);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the FulltextStatus named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static FulltextStatus valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "FulltextStatus");
        }
        return (FulltextStatus) member;
    }
}
