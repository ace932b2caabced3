package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Kind of node a node definition describes.
 */
public class NodeTypeType implements java.io.Serializable {

    public static final int ELEMENT_TYPE = 0;
    public static final NodeTypeType ELEMENT = new NodeTypeType(ELEMENT_TYPE, "element");
    public static final int ATTRIBUTE_TYPE = 1;
    public static final NodeTypeType ATTRIBUTE = new NodeTypeType(ATTRIBUTE_TYPE, "attribute");
    public static final int BINARY_TYPE = 2;
    public static final NodeTypeType BINARY = new NodeTypeType(BINARY_TYPE, "binary");
    public static final int JUNK_TYPE = 3;
    public static final NodeTypeType JUNK = new NodeTypeType(JUNK_TYPE, "junk");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private NodeTypeType(int type, String value) {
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
        result.put("element", ELEMENT);
        result.put("attribute", ATTRIBUTE);
        result.put("binary", BINARY);
        result.put("junk", JUNK);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the NodeTypeType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static NodeTypeType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "NodeTypeType");
        }
        return (NodeTypeType) member;
    }
}
