package com.drabenix.server.datatypes;

import com.drabenix.xml.types.XSFloat;

/**
 * Holds a float together with a lazily boxed Float and a reusable four-byte buffer for its IEEE
 * 754 form.
 */
public class FloatExtension
{      
    public static int LENGTH_IN_BYTES = 4;
   
    /**
     * The internal <code>Float</code> representation of the object.
     */
    private Float m_internalFloat;

    /**
     * The <code>float</code> representation of this object.
     */
    private float m_internalF = 0;

    /**
     * Initializes a new instance of the <code>FloatExtension</code>.
     */
    public FloatExtension()
    {
        super();

        m_internalFloat = null;
        // Every other constructor calls this() first, so the final buffer is always allocated
        // here.
        m_floatCanonicalByteA = new byte[LENGTH_IN_BYTES];
    }

    /**
     * Initializes this instance to be a <code>float</code> representation of the passed in string.
     * 
     * @param floatStr
     *            The floating point string.
     */
    public FloatExtension(String floatStr)
    {
        this();

        m_internalFloat = null;

        // Uses Java's number syntax, not the XSFloat parser used by parseFloat(char[], int, int);
        // bad text throws NumberFormatException.
        m_internalF = Float.parseFloat(floatStr);
    }

    /**
     * Initializes this instance to be a <code>float</code> representation of the passed in value.
     * 
     * @param floatF
     *            The <code>float</code> value.
     */
    public FloatExtension(float floatF)
    {
        this();

        m_internalFloat = null;

        m_internalF = floatF;
    }

    /**
     * Initializes this instance to be a <code>float</code> representation of the passed in value.
     * 
     * @param floatF
     *            The <code>Float</code> object value.
     */
    public FloatExtension(Float floatF)
    {
        this();

        m_internalFloat = floatF;

        // A null value throws NullPointerException here.
        m_internalF = floatF.floatValue();
    }

    /**
     * The canonical four bytes representation of a <code>float</code>.
     */
    private final byte[] m_floatCanonicalByteA;

    /**
     * Convenience method that returns the canonical representation that uses the internal byte buffer structure.
     * 
     * @return The canonical form of the current <code>float</code> instance.
     */
    public byte[] getCanonicalForm()
    {
        // Returns the same internal array each time, so each call overwrites the previous result;
        // copy it to keep it.
        return getCanonicalForm(m_floatCanonicalByteA);
    }

    /**
     * Get the canonical representation of a <code>float</code> type in the IEEE 754 format.
     * 
     * @return A byte array where the streamed <code>float</code> value is in the IEEE 754 format.
     */
    public byte[] getCanonicalForm(byte[] buffer)
    {
        // Convert result to IEE 754 format
        int floatToIntI = Float.floatToIntBits(m_internalF);

        // floatToIntBits maps every NaN to one bit pattern and keeps 0.0 and -0.0 distinct.
        IntegerExtension.intToByte(floatToIntI, buffer, 0);

        return buffer;
    }

    /**
     * Gets the internal representation of this value.
     * 
     * @return The internal <code>Float</code> object value.
     */
    public Float getFloatObject()
    {
        // Boxed lazily and kept until setValue(float) clears it.
        if (m_internalFloat == null)
        {
            m_internalFloat = new Float(m_internalF);
        }

        return m_internalFloat;
    }

    /**
     * Get the internal float representation of this value.
     * 
     * @return The internal <code>float</code> value.
     */
    public float getFloatValue()
    {
        return m_internalF;
    }

    /*  ****************************************************************************************
     *  Function:    parseFloat.
     ******************************************************************************************* */
    /**
     * Parses a string representation of a Float.
     * 
     * @param value
     *            The <code>char</code> array string to be converted.
     * @param offset
     *            The beginning offset in the <code>char</code> array.
     * @param length
     *            The length of which to be pulled from to convert to a <code>float</code> object.
     * @return The converted <code>float</code> value.
     */
    public static float parseFloat(char[] value, int offset, int length)
    {
        // Only value[offset] up to value[offset + length - 1] is read, using the XSFloat lexical
        // rules.
        XSFloat dataType = new XSFloat(value, offset, length);

        return dataType.getFloatValue();
    }

    /**
     * Sets the internal <code>float</code> representation of this object with the passed in value.
     * 
     * @param value
     *            The value to represent <code>float</code> value.
     */
    public void setValue(float value)
    {
        // Drops the cached box so getFloatObject() does not return the old value.
        m_internalFloat = null;
        m_internalF = value;
    }

    /**
     * Sets the internal <code>Float</code> representation of this object with the passed in value.
     * 
     * @param value
     *            The value to represent <code>Float</code> value.
     */
    public void setValue(Float value)
    {
        // The caller's object becomes the cached box; a null value throws NullPointerException on
        // the next line.
        m_internalFloat = value;
        m_internalF = value.floatValue();
    }
}
