package com.drabenix.server.dataobjects.tlx.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Kind of value index on a node.
 */
public class IndexTypeType implements java.io.Serializable {

    public static final int NONE_TYPE = 0;
    public static final IndexTypeType NONE = new IndexTypeType(NONE_TYPE, "none");
    public static final int STRING_TYPE = 1;
    public static final IndexTypeType STRING = new IndexTypeType(STRING_TYPE, "string");
    public static final int WORD_TYPE = 2;
    public static final IndexTypeType WORD = new IndexTypeType(WORD_TYPE, "word");
    public static final int DECIMAL_TYPE = 3;
    public static final IndexTypeType DECIMAL = new IndexTypeType(DECIMAL_TYPE, "decimal");
    public static final int FLOAT_TYPE = 4;
    public static final IndexTypeType FLOAT = new IndexTypeType(FLOAT_TYPE, "float");
    public static final int ANYTYPE_TYPE = 5;
    public static final IndexTypeType ANYTYPE = new IndexTypeType(ANYTYPE_TYPE, "anytype");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private IndexTypeType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Enumeration of all types in this class.
     */
    public static Enumeration enumerate() {
        return _memberTable.elements();
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("none", NONE);
        result.put("string", STRING);
        result.put("word", WORD);
        result.put("decimal", DECIMAL);
        result.put("float", FLOAT);
        result.put("anytype", ANYTYPE);
        return result;
    }

    /**
     * Keeps the constant unique when deserialized.
     */
    private java.lang.Object readResolve() {
        return valueOf(stringValue);
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the IndexTypeType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static IndexTypeType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "IndexTypeType");
        }
        return (IndexTypeType) member;
    }
}
