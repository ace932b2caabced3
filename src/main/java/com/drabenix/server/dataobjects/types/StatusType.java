package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * StatusType describes a processing status.
 */
public class StatusType implements java.io.Serializable {

    /**
     * Codes 0 to 5 belong to this class only. ACTIVE_TYPE is 1 here but 0 in ServerState, so codes
     * from the two classes must not be mixed.
     */
    public static final int ERROR_TYPE = 0;
    public static final StatusType ERROR = new StatusType(ERROR_TYPE, "error");
    public static final int ACTIVE_TYPE = 1;
    public static final StatusType ACTIVE = new StatusType(ACTIVE_TYPE, "active");
    public static final int INACTIVE_TYPE = 2;
    public static final StatusType INACTIVE = new StatusType(INACTIVE_TYPE, "inactive");
    public static final int RUNNING_TYPE = 3;
    public static final StatusType RUNNING = new StatusType(RUNNING_TYPE, "running");
    public static final int COMPLETE_TYPE = 4;
    public static final StatusType COMPLETE = new StatusType(COMPLETE_TYPE, "complete");
    public static final int ABORT_TYPE = 5;
    public static final StatusType ABORT = new StatusType(ABORT_TYPE, "abort");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must follow the six constants, since init() stores them in a Hashtable, which rejects null.
     */
    private static Hashtable _memberTable = init();

    private StatusType(int type, String value) {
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
     * One entry per constant. A new constant needs a matching key here, or valueOf cannot find it.
     */
    private static Hashtable init() {

        Hashtable result = new Hashtable();
        result.put("error", ERROR);
        result.put("active", ACTIVE);
        result.put("inactive", INACTIVE);
        result.put("running", RUNNING);
        result.put("complete", COMPLETE);
        result.put("abort", ABORT);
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
     * Returns the StatusType associated with the String passed in.
     * @param arg The String that has the StatusType we want.
     * @return The StatusType associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static StatusType valueOf(String arg) {

        // Exact, case-sensitive lookup. "Running" or null throws IllegalArgumentException.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "StatusType");
        }
        return (StatusType) member;
    }
}
