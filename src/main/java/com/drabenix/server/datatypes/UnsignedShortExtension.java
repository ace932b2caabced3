/*
 * Holds an unsigned 16-bit value in an AbstractInteger and converts it to and from two-byte arrays
 * in the system's byte order and decimal characters. IS_LITTLE_ENDIAN_SYSTEM is not declared here,
 * so it is inherited from AbstractInteger.
 */
package com.drabenix.server.datatypes;

public class UnsignedShortExtension extends AbstractInteger
{
	public static final int LENGTH_IN_BYTES = 2;

	@Override
	protected byte[] getCanonicalByte()
	{
		// A new two-byte array on each call.
		return new byte[ UnsignedShortExtension.LENGTH_IN_BYTES];
	}

	public UnsignedShortExtension()
	{
		super();
	}

	public UnsignedShortExtension( String stringValue )
	{
		super(stringValue);
	}

	public UnsignedShortExtension( int intValue )
	{
		super(intValue);
	}

	public  byte[] getCanonicalForm( byte []byteA )
	{
		// Writes at index 0 and returns the caller's array.
		return unsignedShortToByte( getIntValue() , byteA , 0 );
	}

    /**
     * Reads two bytes at offset as 0..65535; a null array or one shorter than offset+2 yields 0.
     * It uses ShortExtension's length, which is the same 2.
     */
    public static int byteToUnsignedShort( byte []byteA , int offset )
    {
        int returnValue = 0;

        if( byteA != null )
        {
            if( byteA.length < ShortExtension.LENGTH_IN_BYTES + offset )
            {
            }
            else if( IS_LITTLE_ENDIAN_SYSTEM )
            {
                //Little Endian
                returnValue =
                           (byteA[ 1 + offset ] & 0xFF) << 8
                          |(byteA[ 0 + offset ] & 0xFF);
            }
            else
            {
                //BIG Endian
                returnValue =
                      (byteA[ 0 + offset ] & 0xFF) << 8
                     |(byteA[ 1 + offset ] & 0xFF);
            }
        }

        return returnValue;
    }

    /**
     * Accepts 0..65535 only; "65536" parses as an int but throws here.
     */
    public static int parseUnsignedShort( char []charA , int offset, int length)
    {
    	int value = parseInt(charA, offset, length);
    	if( value < 0 || value > 0xFFFF )
    	{
    		throw new NumberFormatException( "Value out of unsigned short range: " + value );
    	}
    	return value;
    }


    /**
     * Writes the low 16 bits at offset in system byte order, e.g. 0xABCD as CD AB on little-endian
     * and AB CD on big-endian. A null or too-short array is returned untouched.
     */
    public static byte []unsignedShortToByte( int theValue , byte []byteA , int offset )
{
        if( byteA != null )
        {
            if( byteA.length < ShortExtension.LENGTH_IN_BYTES + offset )
            {
            }
            else
            {
                if( IS_LITTLE_ENDIAN_SYSTEM )
                {
                    //Little Endian
                    int index = offset;
                    byteA[ index ++ ] = (byte) (theValue & 0xFF);
                    byteA[ index ++ ] = (byte) (theValue >> 8 & 0xFF);
                }
                else
                {
                    //Big Endian
                    int index = offset + 1;
                    byteA[ index -- ] = (byte) (theValue & 0xFF);
                    byteA[ index -- ] = (byte) (theValue >> 8 & 0xFF);
                }
            }
        }

        return byteA;
    }
}
