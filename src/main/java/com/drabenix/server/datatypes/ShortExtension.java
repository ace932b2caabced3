/*
 * Holds a 16-bit value and converts between it, decimal characters and two-byte arrays in the
 * system's byte order. The primitive m_internalS is set by every constructor and setter. The boxed
 * m_internalShort is kept from the Short constructor and setter, or else built lazily. Static
 * helpers read and write raw bytes without an instance, and parseShort is what GYearMonth uses for
 * its month and zone fields.
 */
package com.drabenix.server.datatypes;

import com.drabenix.util.SystemConstants;

public class ShortExtension
{
	public static int LENGTH_IN_BYTES;
	public static int UNSIGNED_MAX_VALUE;
	public static int UNSIGNED_MIN_VALUE;
	
	/**
	 * Boxed copy, cleared by each primitive setter and constructor so getShortObject never returns
	 * a stale value.
	 */
	private Short m_internalShort;
	private short m_internalS;

	/**
	 * Per-instance scratch arrays reused by each getCanonicalForm call, so the no-argument form
	 * returns the same array every time and later calls overwrite it.
	 */
	private final byte[] m_intCanonicalByteA;
	private final byte[] m_shortCanonicalByteA;
	
	static boolean IS_LITTLE_ENDIAN_SYSTEM;

    static
    {
    	LENGTH_IN_BYTES = 2;
    	UNSIGNED_MAX_VALUE = 65535;
    	UNSIGNED_MIN_VALUE = 0;

        // Copied once at class load; every byte conversion here branches on it.
        IS_LITTLE_ENDIAN_SYSTEM = SystemConstants.IS_LITTLE_ENDIAN_SYSTEM;
    }

	public ShortExtension()
	{
		m_internalS = 0;
		m_internalShort = null;
		m_intCanonicalByteA = new byte[4];
		m_shortCanonicalByteA = new byte[ LENGTH_IN_BYTES ];
	}

	public ShortExtension( String value )
	{
		this();
		m_internalShort = null;
		m_internalS = Short.parseShort( value );
	}

	public ShortExtension( short value )
	{
		this();
		m_internalShort = null;
		m_internalS = value;
	}

	public ShortExtension( Short value )
	{
		this();
		m_internalShort = value;
		m_internalS = m_internalShort.shortValue();
	}

	public static short byteToShort( byte []value )
	{
		return byteToShort( value , 0 );
	}
	
	/**
	 * The cast keeps the bit pattern, so bytes holding 0xFFFF come back as -1.
	 */
	public static short byteToShort( byte []byteA , int offset )
	{
		return (short) byteToUnsignedShort( byteA , offset  );
	}
	
	/**
	 * Result is in 0..65535; a null array or one shorter than offset+2 yields 0, so a missing
	 * value and a stored zero both read as 0.
	 */
	public static int byteToUnsignedShort( byte []byteA , int offset )
	{
		int returnValue = 0;
		
		if( byteA != null )
		{
			if( byteA.length < LENGTH_IN_BYTES + offset )
			{
			}
			else
			{
				if( ShortExtension.IS_LITTLE_ENDIAN_SYSTEM )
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
		}

		return returnValue;
	}

	public byte [] getCanonicalForm()
	{
		return getCanonicalForm( this.m_shortCanonicalByteA );
	}

	/**
	 * Writes the value as a four-byte int into scratch space, then copies the two bytes holding
	 * the low 16 bits. These are indices 0–1 on little-endian systems and 2–3 otherwise, where an
	 * int laid out in that order keeps them. byteA needs at least two bytes.
	 */
	public byte [] getCanonicalForm( byte []byteA )
	{
		//temp storage space.
		IntegerExtension.intToByte( m_internalS , m_intCanonicalByteA , 0 );
		
		//copy to the real space
		if( ShortExtension.IS_LITTLE_ENDIAN_SYSTEM )
		{
			System.arraycopy( m_intCanonicalByteA , 0 , byteA , 0 , 2 );
		}
		else
		{
			System.arraycopy( m_intCanonicalByteA , 2 , byteA , 0 , 2 );
		}

		return byteA;
	}
	
	/**
	 * Parses exactly maxLength characters from encodeOffset with an optional leading '-', and
	 * every other character must be a digit. It builds a negative total so Short.MIN_VALUE is
	 * reachable. For example, "-03" goes 0, then -3, and stays -3, while "05" builds -5 and is
	 * negated to 5.
	 */
	public static short parseShort( char []charA , int encodeOffset , int maxLength )
	{
	      short radix = 10;
	      short result = 0;
	      boolean negative = false;
	      int i = 0;
	      int  limit;
	      int digit;
	      short multmin;

	      		limit = -Short.MAX_VALUE;

	        	if( maxLength > 0 )
	        	{
		            if( charA[  encodeOffset ] == '-')
		            {
		                negative = true;
		                limit = Short.MIN_VALUE;
		                i++;
		            }
	        	}
	        	else
	        	{
	        		throw new NumberFormatException( "Illegal maximum" );
	        	}

	            // multmin bounds the total before multiplying by ten: -3276 for both signs, since
	            // any total below it would overflow after the shift.
	            multmin = (short) (limit / radix);
	            if (i < maxLength)
	            {
	                digit = charA[ encodeOffset + i++ ] - '0';

	                if (digit < 0 || digit >= radix)
	                {
	                	throw new NumberFormatException( "Digit less than ZERO" );
	                }
	                else
	                {
	                    result = (short) -digit;
	                }
	            }
	            while (i < maxLength)
	            {
	                // Accumulating negatively avoids surprises near MAX_VALUE
	                digit = charA[ encodeOffset + i++ ] - '0';

	            	if (digit < 0 || digit >= radix)
	            	{
	                	throw new NumberFormatException( "Digit less than ZERO" );
	                }
	            	else if ( result < multmin) 
	            	{
	                	throw new NumberFormatException( "Digit less than minimum" );
	            	}
	            	else
	            	{
	            		//save the result so we do not do an overflow
	            		short tempResult = (short) (result * radix);
	                    // Second overflow check after the shift: for "32768", -3276*10 = -32760 is
	                    // below limit+digit = -32767+8, so it throws; "-32768" passes because its
	                    // limit is -32768.
	                    if ( tempResult < limit + digit)
	                    {
		                	throw new NumberFormatException( "Digit less than minimum" );
	                    }
	                    else
	                    {
		                    result = (short) (tempResult - digit);
	                    }
	                }
	            }
	        if (negative)
	        {
	            if (i > 1)
	            {
	            	//do nothing
	            }
	            else
	            {   // Only got "-"
	                throw new NumberFormatException( "The number only consisted of a ZERO" );
	            }
	        }
	        else
	        {
	            result = (short) (0 - result);
	        }

	        return result;
	    }

	public void setValue( short value )
	{
		this.m_internalShort = null;
		this.m_internalS = value;
	}
	
	/**
	 * s is dereferenced, so it must not be null.
	 */
	public void setValue( Short s )
	{
		this.m_internalShort = s;
		this.m_internalS = s.shortValue();
	}
	
    public  short getShortValue()
    {
    	return this.m_internalS;
    }
	
    public  Short getShortObject()
    {
    	// Created on first request and then cached until a setter replaces it.
    	if( m_internalShort == null )
    	{
    		m_internalShort = new Short( m_internalS );
    	}
    	
    	return this.m_internalShort;
    }
//	=======================
//	STATIC METHOD
//	=======================
	
	public static byte []shortToByte( int value )
	{
		return shortToByte( value  , new byte[ 2/* == 16/8*/ ] , 0 );
	}
	
	/**
	 * Writes the low 16 bits of value at the offset in system byte order, e.g. 0x1234 as 34 12 on
	 * little-endian and 12 34 on big-endian. Higher bits are dropped, and unlike the readers this
	 * does not check the array length.
	 */
	public static byte [] shortToByte( int value , byte []byteEncounteredA , int byteEncounteredOffset )
	{
		if( ShortExtension.IS_LITTLE_ENDIAN_SYSTEM )
		{
			//Little Endian
			int index = byteEncounteredOffset;
			
			byteEncounteredA[ index++ ] = (byte) (value & 0xFF);
			byteEncounteredA[ index++ ] = (byte) (value >> 8 & 0xFF);
		}
		else
		{
			//Big Endian
			int index = byteEncounteredOffset + 1;
			byteEncounteredA[ index -- ] = (byte) (value & 0xFF);
			byteEncounteredA[ index -- ] = (byte) (value >> 8 & 0xFF);
		}
		
		return byteEncounteredA;
	}

}
