package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Kind of validation document: XML Schema or DTD.
 */
public class ValidationDocumentUriTypeType implements java.io.Serializable {

    public static final int SCHEMA_TYPE = 0;
    public static final ValidationDocumentUriTypeType SCHEMA = new ValidationDocumentUriTypeType(SCHEMA_TYPE, "schema");
    public static final int DTD_TYPE = 1;
    public static final ValidationDocumentUriTypeType DTD = new ValidationDocumentUriTypeType(DTD_TYPE, "dtd");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private ValidationDocumentUriTypeType(int type, String value) {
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
        result.put("schema", SCHEMA);
        result.put("dtd", DTD);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the ValidationDocumentUriTypeType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static ValidationDocumentUriTypeType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "ValidationDocumentUriTypeType");
        }
        return (ValidationDocumentUriTypeType) member;
    }
}
