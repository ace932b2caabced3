package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>RecoveryRole indicates the role of the server: publisher, subscriber or standby.
 */
public class RecoveryRole implements java.io.Serializable {

    public static final int PUBLISHER_TYPE = 0;
    public static final RecoveryRole PUBLISHER = new RecoveryRole(PUBLISHER_TYPE, "publisher");
    public static final int SUBSCRIBER_TYPE = 1;
    public static final RecoveryRole SUBSCRIBER = new RecoveryRole(SUBSCRIBER_TYPE, "subscriber");
    public static final int STANDBY_TYPE = 2;
    public static final RecoveryRole STANDBY = new RecoveryRole(STANDBY_TYPE, "standby");

    /**
     * Set only by the private constructor, so no instance keeps -1. The codes run 0 to 2 in
     * declaration order.
     */
    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants. init() reads them, and Hashtable rejects null values, so
     * moving this line up would fail class initialization with a NullPointerException.
     */
    private static Hashtable _memberTable = init();

    private RecoveryRole(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Enumeration of all types in this class.
     *
     * @return an Enumeration of all types in this class.
     */
    public static Enumeration enumerate() {
        // The order follows the Hashtable, not the declaration order of the constants.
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

        Hashtable result = new Hashtable();
        result.put("publisher", PUBLISHER);
        result.put("subscriber", SUBSCRIBER);
        result.put("standby", STANDBY);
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
     * Returns the RecoveryRole associated with the String passed in.
     * @param arg The String that has the RecoveryRole we want.
     * @return The RecoveryRole associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static RecoveryRole valueOf(String arg) {

        // Lookup is exact and case-sensitive. Null and unknown names both throw
        // IllegalArgumentException.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "RecoveryRole");
        }
        return (RecoveryRole) member;
    }
}
