package com.drabenix.server.dataobjects.types;

import java.util.Hashtable;

/**
 * Log level of a data source logging service, named as log4j names it.
 */
public class LogLevel implements java.io.Serializable {

    public static final int ALL_TYPE = 0;
    public static final LogLevel ALL = new LogLevel(ALL_TYPE, "ALL");
    public static final int DEBUG_TYPE = 1;
    public static final LogLevel DEBUG = new LogLevel(DEBUG_TYPE, "DEBUG");
    public static final int INFO_TYPE = 2;
    public static final LogLevel INFO = new LogLevel(INFO_TYPE, "INFO");
    public static final int WARN_TYPE = 3;
    public static final LogLevel WARN = new LogLevel(WARN_TYPE, "WARN");
    public static final int ERROR_TYPE = 4;
    public static final LogLevel ERROR = new LogLevel(ERROR_TYPE, "ERROR");
    public static final int FATAL_TYPE = 5;
    public static final LogLevel FATAL = new LogLevel(FATAL_TYPE, "FATAL");
    public static final int OFF_TYPE = 6;
    public static final LogLevel OFF = new LogLevel(OFF_TYPE, "OFF");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    private LogLevel(int type, String value) {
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
        result.put("ALL", ALL);
        result.put("DEBUG", DEBUG);
        result.put("INFO", INFO);
        result.put("WARN", WARN);
        result.put("ERROR", ERROR);
        result.put("FATAL", FATAL);
        result.put("OFF", OFF);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the LogLevel named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static LogLevel valueOf(String arg) {
        Object member = null;
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "LogLevel");
        }
        return (LogLevel) member;
    }
}
