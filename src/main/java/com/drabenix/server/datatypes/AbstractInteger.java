package com.drabenix.server.datatypes;

import com.drabenix.util.SystemConstants;

/**
 * Holds an int plus a lazily boxed Integer, and converts ints to and from 4 bytes in the
 * platform's byte order.
 */
public abstract class AbstractInteger
{
	private Integer m_internalInteger;
	public static final int LENGTH_IN_BYTES = Integer.SIZE / Byte.SIZE;
	public static final int UNSIGNED_MIN_VALUE = 0;
	/**
	 * -1 has all 32 bits set, the largest value when read as unsigned.
	 */
	public static final int UNSIGNED_MAX_VALUE = -1;
	protected int m_internalI;
	
	/**
	 * Both conversions follow this flag, so bytes written with one byte order read back unchanged
	 * only under the same order.
	 */
	static boolean IS_LITTLE_ENDIAN_SYSTEM =
		SystemConstants.IS_LITTLE_ENDIAN_SYSTEM;

	public AbstractInteger()
	{
		m_internalI = 0;
		m_internalInteger = null;
	}
	
	/**
	 * @param The value of this AbstractInteger
	 */
	public AbstractInteger(String aIntegerString)
	{
		super();
		m_internalI = Integer.parseInt(aIntegerString);
		m_internalInteger = null;
	}

	/**
	 * @param The value of this AbstractInteger
	 */
	public AbstractInteger(int aIntegerString)
	{
		super();
		m_internalInteger = null;
		m_internalI = aIntegerString;
	}
	
	
	/**
	 * Expand byte array into an int starting from the first byte in array
	 * 
	 * @param byteArray input byte array
	 * @return int output integer
	 */
	public static int byteToInt(byte[] byteArray)  
	{
		return byteToInt(byteArray, 0);
	}
	
	
	/**
	 * Expand byte array into an int.
	 * 
	 * @param byteArray input byte array
	 * @param offset long offset
	 * @return int output integer
	 */
	public static int byteToInt(byte[] byteArray, int offset)  
	{
		int value = 0;
		
		// Returns 0 without error when the array is null or shorter than offset + 4. The mask
		// stops negative bytes from sign-extending. Bytes 01 02 03 04 give 0x04030201 for
		// little-endian and 0x01020304 for big-endian.
		if (byteArray != null && byteArray.length >= (LENGTH_IN_BYTES + offset))
			
			if (IS_LITTLE_ENDIAN_SYSTEM) {
				
					value = (((int)byteArray[3 + offset] & 0xFF) << 24) + 
							(((int)byteArray[2 + offset] & 0xFF) << 16) +
							(((int)byteArray[1 + offset] & 0xFF) <<  8) +
							 ((int)byteArray[0 + offset] & 0xFF);
			}
			else 
			{
					value = (((int)byteArray[0 + offset] & 0xFF) << 24) + 
							(((int)byteArray[1 + offset] & 0xFF) << 16) +
							(((int)byteArray[2 + offset] & 0xFF) <<  8) +
							 ((int)byteArray[3 + offset] & 0xFF);
			}
		
		return value;
	}
	
	/**
	 * Compress int to byte array of size 4.
	 * 
	 * @param value input int
	 * @return byte[] output byte array
	 */
	public static byte[] intToByte(int value) 
	{
		return intToByte(value, new byte[LENGTH_IN_BYTES], 0);
	}
	
	/**
	 * Compress int to byte array.
	 * 
	 * @param value input int
	 * @param byteArray input byte array
	 * @param offset int offset
	 * @return byte[] output byte array
	 */
	public static byte[] intToByte(int value, byte[] byteArray, int offset) 
	{
		// A null or too short array is returned untouched.
		if (byteArray != null && byteArray.length >= (LENGTH_IN_BYTES + offset))
			if (IS_LITTLE_ENDIAN_SYSTEM)
			{
				int pointer = offset;
					// Writes the lowest byte first. 0x01020304 becomes 04 03 02 01 here and 01 02
					// 03 04 in the other branch.
					byteArray[pointer++] = (byte)((value      ) & 0xFF);
					byteArray[pointer++] = (byte)((value >>  8) & 0xFF);
					byteArray[pointer++] = (byte)((value >> 16) & 0xFF);
					byteArray[pointer++] = (byte)((value >> 24) & 0xFF);
			}
			else{
					byteArray[3 + offset] = (byte)((value      ) & 0xFF);
					byteArray[2 + offset] = (byte)((value >>  8) & 0xFF);
					byteArray[1 + offset] = (byte)((value >> 16) & 0xFF);
					byteArray[0 + offset] = (byte)((value >> 24) & 0xFF);
			}
	
		return byteArray;					
	}
	

	/**
	 * @return byte[]
	 */
	protected abstract byte[] getCanonicalForm(byte[] byteArray);
		
	
	/**
	 * @return byte[]
	 */
	public byte[] getCanonicalForm()
	{
		return getCanonicalForm(getCanonicalByte());
	}

	
	public int getIntValue()
	{
		return m_internalI;
	}

	/**
	 * @return Integer
	 */
	public Integer getIntObject()
	{
		// Cached after the first call. setValue(int) clears the cache.
		if (m_internalInteger == null) {
			m_internalInteger = new Integer(m_internalI);
		}
		return m_internalInteger;
	}

	/**
	 * Parses a range of the character array as a signed decimal integer.
	 * @param s character array to be parsed
	 * @param offset offset into the character array
	 * @param n number of characters in the character array
	 */
	public static int parseInt(char s[], int offset, int n)  throws NumberFormatException {
		
	    
	    int charPos = 0;

	    boolean negative = false;

	    int result = 0;
	    int limit;
	    
	    int multmin;
	    int digit;

	    
	    // Digits are collected as a negative number, so Integer.MIN_VALUE can be parsed. "123"
	    // builds -1, -12, -123 and returns 123. An empty range throws.
	    if (n > 0) {
	        if (s[offset + charPos] == '-') {
	            negative = true;
	            limit = Integer.MIN_VALUE;
	            charPos++;
	        } else {
	            limit = -Integer.MAX_VALUE;
	        }
	        // If result is below multmin, multiplying by 10 would overflow past limit.
	        multmin = limit / 10;
	        if (charPos < n) {
				digit = s[offset + charPos++] - '0';

				if (digit < 0 || digit > 9) {
					throw new NumberFormatException("Digit less than ZERO");
				} else {
					result = -digit;
				}
			}
			
			while (charPos < n) {
				
				digit = s[offset + charPos++] - '0';

				if (digit < 0 || digit > 9) {
					throw new NumberFormatException("Digit less than ZERO");
				}

				if (result < multmin) {
					throw new NumberFormatException("Digit less than minimum");
				}

				result *= 10;

				// Rejects a last digit that would take the value beyond limit. For example,
				// "2147483648" is refused here.
				if (result < limit + digit) {
					throw new NumberFormatException("Digit less than minimum");
				}

				result -= digit;
			}
	    } else {
	        throw new NumberFormatException("Illegal maximum");
	    }
	    
	    if (negative) {
	        // charPos > 1 means at least one digit followed the '-'.
	        if (charPos > 1) {
				return result;
			} else {	/* Only got "-" */
				throw new NumberFormatException("The number only consisted of a ZERO");
			}
	    } else {
	        return -result;
	    }
	}
	
	
	public void setValue(int aInt)
	{
		m_internalI = aInt;
		m_internalInteger = null;
	}


	public void setValue(Integer aInt)
	{
		m_internalI = aInt.intValue();
		m_internalInteger = aInt;
	}


	/**
	 * @return byte[]
	 */
	protected byte[] getCanonicalByte()
	{
		// A fresh zeroed 4-byte buffer on each call, which the subclass fills.
		return new byte[LENGTH_IN_BYTES];
	}

}
