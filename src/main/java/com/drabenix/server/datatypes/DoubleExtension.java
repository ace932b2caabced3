package com.drabenix.server.datatypes;

import com.drabenix.xml.types.XSDouble;

/**
 * The <code>DoubleExtension</code> class is an extension of a <code>double</code> primitive to perform special
 * instance field manipulations and canonical form representations
 * 
 * 
 */
public class DoubleExtension
{
    /**
     * The instance value.
     */
    private double          m_valueD         = 0;
    /**
     * Cached boxed form of m_valueD; null means getDoubleObject() builds it on demand.
     */
    private Double          m_objectValueDouble = null;

    /**
     * IEEE 754 Byte Array.
     */
    private final byte[]    m_ieee754ByteA   = new byte[8];

    /**
     * Length of this class in bytes.
     */
    public static final int LENGTH_IN_BYTES = 8;

    /**
     * Creates but does not initialize this class.
     */
    public DoubleExtension()
    {
        super();
    }

    /**
     * Creates and initializes this class with the passed in primitive.
     * 
     * @param value
     *            The double value to set.
     */
    public DoubleExtension(double value)
    {
        this();

        m_valueD = value;
    }

    /**
     * Creates and initializes this class with the passed in primitive.
     * 
     * @param value
     *            The double object value to set.
     */
    public DoubleExtension(Double value)
    {
        this();

        // Unboxing throws NullPointerException when value is null.
        m_valueD = value;
        // The caller's object becomes the cached box.
        m_objectValueDouble = value;
    }

    /**
     * Creates and initializes this class with the passed in primitive.
     * 
     * @param value
     *            The double value to set.
     */
    public DoubleExtension(String value)
    {
        // Uses Java's number syntax, not the XSDouble parser used by parseDouble(char[], int,
        // int); bad text throws NumberFormatException.
        this(Double.parseDouble(value));
    }

    /**
     * Gets the set internal canonical form byte array, using the class private buffer.
     * 
     * @return An 8 byte array where the streamed value is in the IEEE 754 double precision.
     */
    public byte[] getCanonicalForm()
    {
        // Returns the same internal array on every call, so each call overwrites the previous
        // result; copy it to keep it.
        return getCanonicalForm(m_ieee754ByteA);
    }

    /**
     * Gets the set internal canonical form byte array.
     * 
     * @param resultBytes
     *            The array to place the canonical form into.
     * @return An 8 byte array where the streamed value is in the IEEE 754 double precision.
     */
    public byte[] getCanonicalForm(byte[] resultBytes)
    {
        // 	Convert result to IEE 754 format
        long ieeeI = Double.doubleToLongBits(m_valueD);

        // The bits come from doubleToLongBits, which maps every NaN to one pattern but keeps 0.0
        // and -0.0 distinct.
        LongExtension.longToByte(ieeeI, resultBytes, 0);

        return resultBytes;
    }

    /**
     * Returns the double representation of the encoded value.
     * 
     * @return The set double value.
     */
    public double getDoubleValue()
    {
        return m_valueD;
    }
    
    /**
     * Returns the double object representation of the encoded value.
     * 
     * @return The set Double object value.
     */
    public Double getDoubleObject()
    {
        // Boxed lazily and kept until setValue(double) clears it.
        if (m_objectValueDouble == null)
        {
            m_objectValueDouble = new Double(m_valueD);
        }
        
        return m_objectValueDouble;
    }

    /*  ****************************************************************************************
     *  Function:    parseDouble.
     ******************************************************************************************* */
    /**
     * Parses a string representation of a W3C compliant double into a native <code>double</code>.
     * 
     * @param string
     *            The <code>char</code> array string to be converted.
     * @param startIndex
     *            The starting offset in the <code>char</code> object.
     * @param length
     *            The length of the <code>char</code> to copy into the buffer.
     * @return The parsed <code>double</code> value.
     */
    public static double parseDouble(char[] string, int startIndex, int length)
    {
        // Only string[startIndex] up to string[startIndex + length - 1] is read, using the
        // XSDouble lexical rules.
        XSDouble dataType = new XSDouble(string, startIndex, length);

        return dataType.getDoubleValue();
    }

    /**
     * Sets the current buffer with the passed in value.
     * 
     * @param value
     *            The value to encode.
     */
    public void setValue(double value)
    {
        m_valueD = value;
        
        // Drops the cached box so getDoubleObject() does not return the old value.
        m_objectValueDouble = null;
    }
    
    /**
     * Sets the current buffer with the passed in value.
     * 
     * @param value
     *            The value to encode.
     */
    public void setValue(Double value)
    {
        m_objectValueDouble = value;
        
        m_valueD = value.doubleValue();
    }
}
