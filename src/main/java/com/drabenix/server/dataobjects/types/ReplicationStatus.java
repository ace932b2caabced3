package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>ReplicationStatus represents the status of the Replication property for
 * this server.
 */
public class ReplicationStatus implements java.io.Serializable {

    public static final int ENABLED_TYPE = 0;
    public static final ReplicationStatus ENABLED = new ReplicationStatus(ENABLED_TYPE, "enabled");
    public static final int DISABLED_TYPE = 1;
    public static final ReplicationStatus DISABLED = new ReplicationStatus(DISABLED_TYPE, "disabled");

    /**
     * Set only by the private constructor. The two instances carry codes 0 and 1.
     */
    private int type = -1;
    private String stringValue = null;

    /**
     * Keep this after the constants. init() puts them into a Hashtable, which throws on a null
     * value.
     */
    private static Hashtable _memberTable = init();

    private ReplicationStatus(int type, String value) {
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

    /**
     * Each key must equal the string given to its constructor, so that valueOf(x.toString())
     * returns x.
     */
    private static Hashtable init() {

        Hashtable result = new Hashtable();
        result.put("enabled", ENABLED);
        result.put("disabled", DISABLED);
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
     * Returns the ReplicationStatus associated with the String passed in.
     * @param arg The String that has the ReplicationStatus we want.
     * @return The ReplicationStatus associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static ReplicationStatus valueOf(String arg) {

        // Null and any key other than "enabled" or "disabled" throw. Matching is case-sensitive.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "ReplicationStatus");
        }
        return (ReplicationStatus) member;
    }
}
