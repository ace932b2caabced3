/*
 * FieldData holds one value whose type code is fixed at construction, while the value itself is
 * set later through setValue. Typed getters convert between string, integer and floating-point
 * forms according to that code. Sub-field count and depth are plain holders. output() dumps the
 * value to standard error, splitting it on the mark characters declared here.
 */
package com.drabenix.server.jni;

public final class FieldData
        //-----------------------
{
    // Return value constants

    public static final int OK = 0;              // Success
    /**
     * Status codes returned alongside field reads.
     */
    public static final int MISSING_RESULT = -1;              // Done or no results
    public static final int TRUNCATED = -5;              // Buffer too small
    public static final int DELETED_ROW = -6;              // Row was deleted
    /**
     * Delimiter characters that output() uses to split a value into fields and values.
     */
    public static final char FIELD_MARK = (char) 0xFDFE; // 0xFE
    public static final char VALUE_MARK = (char) 0xFDFD; // 0xFD
    public static final char SUBVALUE_MARK = (char) 0xFDFC; // 0xFC

    public static final int STRING = 1;
    public static final int INTEGER = 2;
    public static final int FLOATING_POINT = 3;
    public static final int PATH = 4;

    /**
     * Decides which branch each getter takes; the value's runtime class must match it, or the
     * casts below throw ClassCastException.
     */
    private final int dataType;
    private Object value;
    private int subFieldCount;
    private int subFieldDepth;

    public FieldData(int dataType)
    {
        this.dataType = dataType;
    }

    public final Object getObject()
    {
        return value;
    }

    /**
     * Throws NullPointerException if no value has been set.
     */
    public final String getString()
    {
        return value.toString();
    }

    public final Integer getInteger()
    {
        switch (dataType)
        {
            case STRING:
                try
                {
                    // Integer.decode accepts hex and octal prefixes, so "0x1F" gives 31 and "010"
                    // gives 8. Unparseable text gives null, not an exception.
                    return Integer.decode((String) value);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            case INTEGER:
                return (Integer) value;
            case FLOATING_POINT:
                // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                return new Integer(((Double) value).intValue());
            default:
                // Reached for PATH and any unknown type code.
                throw new RuntimeException("Invalid data type specified.");
        }
    }

    public final Double getFloatingPoint()
    {
        switch (dataType)
        {
            case STRING:
                try
                {
                    // Accepts exponent forms, so "1e3" gives 1000.0. Unparseable text gives null.
                    return Double.valueOf((String) value);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            case INTEGER:
                return new Double(((Integer) value).doubleValue());
            case FLOATING_POINT:
                return (Double) value;
            default:
                throw new RuntimeException("Invalid data type specified.");
        }
    }

    public final int[][] getPaths()
    {
        // Any type other than PATH yields an empty array rather than null.
        return dataType == PATH ? (int[][]) value : new int[0][];
    }

    public final void setValue(Object i)
    {
        value = i;
    }

    public final int getDataType()
    {
        return dataType;
    }

    public final int getSubFieldCount()
    {
        return subFieldCount;
    }

    public final void setSubFieldCount(int c)
    {
        subFieldCount = c;
    }

    public final int getSubFieldDepth()
    {
        return subFieldDepth;
    }

    public final void setSubFieldDepth(int d)
    {
        subFieldDepth = d;
    }

    /**
     * Prints the raw value, then, for each segment that ends in FIELD_MARK, prints the text before
     * its first VALUE_MARK in braces.
     */
    protected void output()
    {
        System.err.println("--> " + value);
        String curr = value.toString();
        int fieldpos = curr.indexOf(FIELD_MARK);
        int startpos = 0;
        // Without any FIELD_MARK, a part is printed (without inner spaces) only if it contains a
        // VALUE_MARK; otherwise just the newline follows.
        if (fieldpos < 0)
        {
            String part = curr.substring(startpos);
            if (part.indexOf(VALUE_MARK) >= 0)
            {
                System.err.print("{" + part.substring(0, part.indexOf(VALUE_MARK)) + "}");
            }
        }
        // For "a<VALUE_MARK>b<FIELD_MARK>c<FIELD_MARK>d" this prints "{ a }{ c }". Text after the
        // last FIELD_MARK, here "d", is never printed.
        while (fieldpos >= 0)
        {
            String part = curr.substring(startpos, fieldpos);
            int valuepos = part.indexOf(VALUE_MARK);
            // When a segment has no VALUE_MARK, it is printed whole.
            System.err.print("{ " + part.substring(0, valuepos < 0 ? part.length() : valuepos) + " }");
            startpos = fieldpos + 1;
            fieldpos = curr.indexOf(FIELD_MARK, startpos);
        }
        System.err.println();
    }
}
