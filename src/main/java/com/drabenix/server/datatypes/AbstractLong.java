/*
 * Base type for long-valued datatypes; it keeps a primitive long along with an optional boxed
 * Long. It offers static helpers that turn a long into an 8-byte big-endian array and back, and
 * that parse a decimal long from a char range without building a String. Subclasses supply
 * getCanonicalForm(byte[]), and the public getCanonicalForm passes it a fresh zeroed 8-byte
 * buffer. setValue(long) clears the boxed value and setValue(Long) sets both fields, so the two
 * never disagree.
 */
package com.drabenix.server.datatypes;

abstract public class AbstractLong
{

	/**
	 * 8 bytes: Long.SIZE 64 divided by Byte.SIZE 8.
	 */
	public static int LENGTH_IN_BYTES = Long.SIZE/Byte.SIZE;
	public static int UNSIGNED_MAX_VALUE = -1;
	public static int UNSIGNED_MIN_VALUE = 0;
	/**
	 * Set only by the Long constructor and setValue(Long); getLongObject returns it as is, so it
	 * is null after the other constructors or setValue(long).
	 */
	private Long m_internalLong = null;
	protected long m_internalL;
	
	
	public AbstractLong()
	{
		m_internalLong = null;
		m_internalL = 0;
	}


	public AbstractLong(String aLongString)
	{
		super();
		m_internalLong = null;
		m_internalL = Long.parseLong(aLongString);
	}


	public AbstractLong(long aLongString)
	{
		super();
		m_internalLong = null;
		m_internalL = aLongString;
	}

	/**
	 * The argument must be non-null, since longValue is called on it.
	 */
	public AbstractLong(Long aDoubleString)
	{
		super();
		m_internalLong = aDoubleString;
		m_internalL = m_internalLong.longValue();	
	}
	
	public static long byteToLong(byte[] byteArray)  
	{
		return byteToLong(byteArray, 0);
	}
	
    public static long byteToLong(byte[] byteArray, int offset)
    {
        long value = 0;
        if(byteArray != null)
        {
            // A null array, or one with fewer than offset+8 bytes, yields 0 instead of throwing.
            // The byte at offset is most significant, and the 0xff masks stop sign extension:
            // {0,0,0,0,0,0,1,2} gives 258.
            if(byteArray.length >= 8 + offset)
                value = (long)(0xff & byteArray[0 + offset]) << 56 | 
                        (long)(0xff & byteArray[1 + offset]) << 48 | 
                        (long)(0xff & byteArray[2 + offset]) << 40 | 
                        (long)(0xff & byteArray[3 + offset]) << 32 | 
                        (long)(0xff & byteArray[4 + offset]) << 24 | 
                        (long)(0xff & byteArray[5 + offset]) << 16 | 
                        (long)(0xff & byteArray[6 + offset]) <<  8 | 
                		0xff & byteArray[7 + offset];
        }
        return value;
    }
    
    
	
	/**
	 * @return byte[]
	 */
	protected byte[] getCanonicalByte()
	{
		// Fresh zeroed buffer of LENGTH_IN_BYTES handed to the subclass's
		// getCanonicalForm(byte[]).
		return new byte[LENGTH_IN_BYTES];
	}

	abstract byte[] getCanonicalForm(byte[] byteArray);
	
	/**
	 * @return byte[]
	 */
	public byte[] getCanonicalForm()
	{
		return getCanonicalForm(getCanonicalByte());
	}

	  /**
     * @return long
     */
    public long getLongValue()
    {
        return m_internalL;
    }

    public Long getLongObject()
    {
    	return m_internalLong;
    }
    
    public static byte[] longToByte(long value) 
	{
		return longToByte(value, new byte[8], 0);
	}
    
    public static byte[] longToByte(long value, byte[] byteArray, int offset) 
	{
		
		// Writes big-endian, mirroring byteToLong, with no bounds check: the array needs at least
		// offset+8 bytes or ArrayIndexOutOfBoundsException is thrown. For 258, bytes 6 and 7
		// become 1 and 2.
		byteArray[7 + offset] = (byte)((value) & 0xFF);
		byteArray[6 + offset] = (byte)((value >>  8) & 0xFF);
		byteArray[5 + offset] = (byte)((value >> 16) & 0xFF);
		byteArray[4 + offset] = (byte)((value >> 24) & 0xFF);
		byteArray[3 + offset] = (byte)((value >> 32) & 0xFF);
		byteArray[2 + offset] = (byte)((value >> 40) & 0xFF);
		byteArray[1 + offset] = (byte)((value >> 48) & 0xFF);
		byteArray[0 + offset] = (byte)((value >> 56) & 0xFF);
	
		return byteArray;			
	}

    /**
     * Parses a range of the character array as a signed decimal long.
     */
    public static long parseLong(char s[], int offset, int n)
    {
        long result = 0;
        boolean negative = false;
        int charPos = 0; 
        
        long multmin;
        int digit;

        /*
         * follows Long.parseLong(...) with the signature changed to
         * char[], off, len
         */
        if (n > 0) 
        {
            long limit;
            if(s[offset + charPos] == '-')
            {
                negative = true;
                // The value is built as a negative number, because Long.MIN_VALUE has no positive
                // counterpart; a leading '-' allows reaching MIN_VALUE.
                limit = 0x8000000000000000L;
                charPos++;
            } 
            else
            {
                // Without a sign the floor is -Long.MAX_VALUE, so negating the result at the end
                // cannot overflow.
                limit = 0x8000000000000001L;
            }
            // If result is already below multmin, multiplying by 10 would pass the limit, so that
            // is checked before the multiply.
            multmin = limit/10L;
            if(charPos<n)
            {
                digit = s[offset + charPos++] - '0';
                // Any character outside '0' to '9' is rejected, including a leading '+'.
                if(digit < 0 || digit > 9)
                    throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
                result = -digit;
            }
            while(charPos<n)
            {
                digit = s[offset + charPos++] - '0';
                if(digit < 0 || digit > 9)
                    throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
                if(result < multmin)
                    throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
                long tmp = result * 10L;
                // Subtracting the digit would pass the limit, so the value is out of range. Trace
                // "-12": result -1, then tmp -10 and result -12.
                if(tmp < limit + digit)
                    throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
                result = tmp - digit;
            }
            if(negative)
            {
                // charPos above 1 means at least one digit followed the '-'; "-" alone throws.
                if(charPos > 1)
                    return result;
                else /* Only got "-" */
                    throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
            } 
            else
            {
                // Trace "12": result reaches -12 and is negated to 12.
                return -result;
            }
        } 
        else
        {
            /*
             * n <= 0
             */
            throw new NumberFormatException("Non well formed long " + new String(s, offset, n));
        }
    }

	public void setValue(long aLong)
	{
		// Clears the boxed copy so getLongObject cannot return a stale value.
		m_internalLong = null;
		m_internalL = aLong;
	}

	
	public void setValue(Long aLong)
	{
		// The argument must be non-null.
		m_internalLong = aLong;
		m_internalL = m_internalLong.longValue();
	}



}
