package com.drabenix.server.dataobjects.replication.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * JMS providers replication can connect through.
 */
public class JmsVendors implements java.io.Serializable {

    public static final int SONICMQ_TYPE = 0;
    public static final JmsVendors SONICMQ = new JmsVendors(SONICMQ_TYPE, "SonicMQ");
    public static final int WEBSPHEREMQ_TYPE = 1;
    public static final JmsVendors WEBSPHEREMQ = new JmsVendors(WEBSPHEREMQ_TYPE, "WebSphereMQ");
    public static final int OPENJMS_TYPE = 2;
    public static final JmsVendors OPENJMS = new JmsVendors(OPENJMS_TYPE, "OpenJMS");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private JmsVendors(int type, String value) {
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
        result.put("SonicMQ", SONICMQ);
        result.put("WebSphereMQ", WEBSPHEREMQ);
        result.put("OpenJMS", OPENJMS);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the JmsVendors named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static JmsVendors valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "JmsVendors");
        }
        return (JmsVendors) member;
    }
}
