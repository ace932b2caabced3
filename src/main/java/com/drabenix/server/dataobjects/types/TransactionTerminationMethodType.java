package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Typesafe enum with rollback as code 0 and commit as code 1. equals is not overridden, so values
 * are compared by identity or by getType().
 */
public class TransactionTerminationMethodType implements java.io.Serializable {

    public static final int ROLLBACK_TYPE = 0;
    public static final TransactionTerminationMethodType ROLLBACK = new TransactionTerminationMethodType(ROLLBACK_TYPE, "rollback");
    public static final int COMMIT_TYPE = 1;
    public static final TransactionTerminationMethodType COMMIT = new TransactionTerminationMethodType(COMMIT_TYPE, "commit");

    private int type = -1;
    private String stringValue = null;

    /**
     * Declared after both constants so that init() sees them non-null. Hashtable.put throws on
     * null.
     */
    private static Hashtable _memberTable = init();

    private TransactionTerminationMethodType(int type, String value) {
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
        // The keys are lower case and must equal each constant's toString().
        result.put("rollback", ROLLBACK);
        result.put("commit", COMMIT);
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
     * Returns the TransactionTerminationMethodType associated with the String passed in.
     * @param arg The String that has the TransactionTerminationMethodType we want.
     * @return The TransactionTerminationMethodType associated with the String passed in.
     * @exception IllegalArgumentException Thrown if the String passed in is not
     * valid.
     */
    public static TransactionTerminationMethodType valueOf(String arg) {

        // Null and any name other than "rollback" or "commit" throw IllegalArgumentException.
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "TransactionTerminationMethodType");
        }
        return (TransactionTerminationMethodType) member;
    }
}
