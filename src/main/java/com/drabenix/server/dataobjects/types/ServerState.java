package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Typesafe enum of server states. equals is not overridden, so a deserialized value is a different
 * object from ACTIVE or INACTIVE and should be compared by getType().
 */
public class ServerState implements java.io.Serializable {

    public static final int ACTIVE_TYPE = 0;
    public static final ServerState ACTIVE = new ServerState(ACTIVE_TYPE, "active");
    public static final int INACTIVE_TYPE = 1;
    public static final ServerState INACTIVE = new ServerState(INACTIVE_TYPE, "inactive");

    private int type = -1;
    private String stringValue = null;

    /**
     * Declared after the constants so that init() sees them non-null. Hashtable.put throws on
     * null.
     */
    private static Hashtable _memberTable = init();

    private ServerState(int type, String value) {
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

        Hashtable result = new Hashtable();
        result.put("active", ACTIVE);
        result.put("inactive", INACTIVE);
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
     * Returns the ServerState associated with the String passed in.
     * @param arg The String that has the ServerState we want.
     * @return The ServerState associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static ServerState valueOf(String arg) {

        // Null and unknown names throw IllegalArgumentException. For a null argument the message
        // shows 'null'.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "ServerState");
        }
        return (ServerState) member;
    }
}
