/*
 * Holds an unsigned 32-bit value in an AbstractLong and converts it to and from four-byte arrays
 * in the system's byte order and decimal characters. Values live in a long, so the full range 0 to
 * 4294967295 stays non-negative. The static helpers work without an instance.
 */
package com.drabenix.server.datatypes;

import com.drabenix.util.SystemConstants;

public class UnsignedIntegerExtension extends AbstractLong
{
 	/**
 	 * Copied from SystemConstants once at class load; every byte conversion here branches on it.
 	 */
 	static boolean IS_LITTLE_ENDIAN_SYSTEM;

    public static int LENGTH_IN_BYTES;

    static
    {
        IS_LITTLE_ENDIAN_SYSTEM = SystemConstants.IS_LITTLE_ENDIAN_SYSTEM;
        LENGTH_IN_BYTES = 4;
    }
	public UnsignedIntegerExtension()
	{
		super();
	}
	
	public UnsignedIntegerExtension( String stringValue )
	{
		super(stringValue);
	}
	
	public UnsignedIntegerExtension( long value )
	{
		super(value);
	}

    /**
     * Builds the value from four bytes at offset, widening each to long before shifting so a high
     * top byte cannot make the result negative. For example, 04 03 02 01 reads as 0x01020304 on
     * little-endian systems. A null array or one shorter than offset+4 yields 0.
     */
    public static long byteToUnsignedInt( byte []byteA , int offset )
    {
        long returnValue = 0;

        if( byteA != null )
        {
            if( byteA.length < LENGTH_IN_BYTES + offset )
            {
            }
            else if( UnsignedIntegerExtension.IS_LITTLE_ENDIAN_SYSTEM )
            {
                //Little Endian
                returnValue =
                	    ((long)byteA[3 + offset] & 0xFF) << 24
                       |((long)byteA[2 + offset] & 0xFF) << 16
                       |((long)byteA[1 + offset] & 0xFF) << 8
                       |((long)byteA[0 + offset] & 0xFF);
            }
            else
            {
                //BIG Endian
                returnValue =
                	   ((long)byteA[0 + offset] & 0xFF) << 24
                      |((long)byteA[1 + offset] & 0xFF) << 16
                      |((long)byteA[2 + offset] & 0xFF) << 8
                      |((long)byteA[3 + offset] & 0xFF);
            }
        }

        return returnValue;
    }

	public  byte[] getCanonicalForm( byte []byteA )
{
    	// Writes at index 0 of the caller's array; nothing is written if it is null or shorter
    	// than four bytes.
    	return unsignedIntToByte( getLongValue() , byteA , 0 );
    }

    public static long parseUnsignedInt( char []charA , int offset, int length)
    {
    	// Range check after parsing: "4294967296" or "-1" parse as longs but throw here.
    	long value = parseLong(charA, offset, length);
    	if( value < 0 || value > 0xFFFFFFFFL )
    	{
    		throw new NumberFormatException( "Value out of unsigned int range: " + value );
    	}
    	return value;
    }

    public static byte []unsignedIntToByte( long theValue )
{
        return unsignedIntToByte( theValue , new byte[ LENGTH_IN_BYTES  ] , 0 );
    }

    /**
     * Writes the low 32 bits at offset in system byte order, e.g. 0x01020304 as 04 03 02 01 on
     * little-endian and 01 02 03 04 on big-endian. A null or too-short array is returned
     * untouched.
     */
    public static byte []unsignedIntToByte( long theValue , byte []byteA , int offset )
{
        if( byteA != null )
        {
            if( byteA.length < LENGTH_IN_BYTES + offset )
            {
            }
            else
            {
                if( UnsignedIntegerExtension.IS_LITTLE_ENDIAN_SYSTEM )
                {
                    //Little Endian
                    int index = offset;
                    byteA[ index ++ ] = (byte) (theValue & 0xFF);
                    byteA[ index ++ ] = (byte) (theValue >> 8 & 0xFF);
                    byteA[ index ++ ] = (byte) (theValue >> 16 & 0xFF);
                    byteA[ index ++ ] = (byte) (theValue >> 24 & 0xFF);
                }
                else
                {
                    //Big Endian
                    int index = offset + 3;
                    byteA[ index -- ] = (byte) (theValue & 0xFF);
                    byteA[ index -- ] = (byte) (theValue >> 8 & 0xFF);
                    byteA[ index -- ] = (byte) (theValue >> 16 & 0xFF);
                    byteA[ index -- ] = (byte) (theValue >> 24 & 0xFF);
                }
            }
        }

        return byteA;
    }
	/* (non-Javadoc)
	 * @see com.drabenix.server.datatypes.AbstractLong#getCanonicalByte()
	 */
	@Override
	protected byte[] getCanonicalByte()
	{
		// A fresh array of LENGTH_IN_BYTES (4) bytes on each call.
		return new byte[ UnsignedIntegerExtension.LENGTH_IN_BYTES];
	}
}
