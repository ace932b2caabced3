package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * TapeTypeType describes the type of the backup: a full backup or an
 * incremental backup.
 */
public class TapeTypeType implements java.io.Serializable {

    /**
     * These names are upper case, unlike the other type classes, so valueOf("full") throws.
     */
    public static final int FULL_TYPE = 0;
    public static final TapeTypeType FULL = new TapeTypeType(FULL_TYPE, "FULL");
    public static final int INCREMENTAL_TYPE = 1;
    public static final TapeTypeType INCREMENTAL = new TapeTypeType(INCREMENTAL_TYPE, "INCREMENTAL");

    private int type = -1;
    private String stringValue = null;

    /**
     * Keep this after FULL and INCREMENTAL. init() would otherwise put null into the Hashtable and
     * fail.
     */
    private static Hashtable _memberTable = init();

    private TapeTypeType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Enumeration of all types in this class.
     *
     * @return an Enumeration of all types in this class.
     */
    public static Enumeration enumerate() {
        return _memberTable.elements();
    }

    /**
     * Returns the int value of this type.
     * @return the int representing this typesafe enum.
     */
    public int getType() {
        return type;
    }

    private static Hashtable init() {

        // The keys must match the constructor strings exactly, case included.
        Hashtable result = new Hashtable();
        result.put("FULL", FULL);
        result.put("INCREMENTAL", INCREMENTAL);
        return result;
    }

    /**
     * Returns a String representation of the enum.
     * @return a String representation of the enum.
     */
    public String toString() {
        return stringValue;
    }

    /**
     * Returns the TapeTypeType associated with the String passed in.
     * @param arg The String that has the TapeTypeType we want.
     * @return The TapeTypeType associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static TapeTypeType valueOf(String arg) {

        // Null and unknown names both end in IllegalArgumentException.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "TapeTypeType");
        }
        return (TapeTypeType) member;
    }
}
