package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Kind of node a semantic mapping applies to.
 */
public class NodeType implements java.io.Serializable {

    public static final int ELEMENT_TYPE = 0;
    public static final NodeType ELEMENT = new NodeType(ELEMENT_TYPE, "element");
    public static final int ATTRIBUTE_TYPE = 1;
    public static final NodeType ATTRIBUTE = new NodeType(ATTRIBUTE_TYPE, "attribute");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private NodeType(int type, String value) {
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
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the NodeType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static NodeType valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "NodeType");
        }
        return (NodeType) member;
    }
}
