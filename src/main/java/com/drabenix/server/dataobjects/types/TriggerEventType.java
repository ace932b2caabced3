/*
 * Closed set of collection events a trigger can fire on, each an int code from 0 to 4 paired with
 * a hyphenated lowercase name. The five instances are static constants, and init() indexes them by
 * name so that valueOf() can parse a configured name back to the shared instance. toString()
 * returns that name.
 */
package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Collection event a trigger fires on.
 */
public class TriggerEventType implements java.io.Serializable {

    public static final int BEFORE_DNA_TYPE = 0;
    public static final TriggerEventType BEFORE_DNA = new TriggerEventType(BEFORE_DNA_TYPE, "before-dna");
    public static final int AFTER_DNA_TYPE = 1;
    public static final TriggerEventType AFTER_DNA = new TriggerEventType(AFTER_DNA_TYPE, "after-dna");
    public static final int DROP_COLLECTION_TYPE = 2;
    public static final TriggerEventType DROP_COLLECTION = new TriggerEventType(DROP_COLLECTION_TYPE, "drop-collection");
    public static final int INSERT_DOCUMENT_TYPE = 3;
    public static final TriggerEventType INSERT_DOCUMENT = new TriggerEventType(INSERT_DOCUMENT_TYPE, "insert-document");
    public static final int REPLACE_DOCUMENT_TYPE = 4;
    public static final TriggerEventType REPLACE_DOCUMENT = new TriggerEventType(REPLACE_DOCUMENT_TYPE, "replace-document");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private TriggerEventType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    /**
     * Keys must equal the constructor strings exactly, so adding an event means adding both a
     * constant and a put here. Without the put, valueOf() would reject the new name even though
     * the constant exists.
     */
    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("before-dna", BEFORE_DNA);
        result.put("after-dna", AFTER_DNA);
        result.put("drop-collection", DROP_COLLECTION);
        result.put("insert-document", INSERT_DOCUMENT);
        result.put("replace-document", REPLACE_DOCUMENT);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the TriggerEventType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static TriggerEventType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        // Reached for null, for a wrong case such as "Insert-Document", and for any unknown name.
        // The message quotes the argument, giving 'null' for a null argument.
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "TriggerEventType");
        }
        return (TriggerEventType) member;
    }
}
