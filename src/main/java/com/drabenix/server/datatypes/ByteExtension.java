/*
 * Holds a byte value with a lazily boxed Byte, plus static helpers for byte arrays: writing the
 * low 8 bits of an int, copying a slice, reading one byte as a signed int, and trimming trailing
 * zero bytes. getCanonicalForm parses decimal chars through IntegerExtension and narrows the
 * result to a byte.
 */
package com.drabenix.server.datatypes;

public class ByteExtension
{
    
    public static int LENGTH_IN_BYTES = 1;
    public static int UNSIGNED_MAX = 255;
    public static int UNSIGNED_MIN = 0;
	private byte m_internalByte;
	/**
	 * Boxed copy; it is created on first request and cleared by setValue(byte).
	 */
	private Byte m_objectByte;

	public ByteExtension()
	{
		m_internalByte = 0;
		m_objectByte = null;
	}

	/**
	 * @param aByteString
	 */
	public ByteExtension(String aByteString)
	{
		super();
		m_internalByte = Byte.parseByte(aByteString);
		m_objectByte = null;
	}

	/**
	 * @param aByte
	 */
	public ByteExtension(byte aByte)
	{
		super();
		m_internalByte = aByte;
		m_objectByte = null;
	}

	public ByteExtension(Byte charString)
	{
		super();
		m_internalByte = charString.byteValue();
		m_objectByte = charString;
	}
	
	/**
	 * @param aCharString
	 * @return byte
	 */
	public static byte getCanonicalForm(char[] aCharString, int offset, int length)
	{
		Integer tempInt;
		// Integer.byteValue keeps only the low 8 bits, so "300" gives 44 and "-1" gives -1.
		tempInt = new Integer(IntegerExtension.parseInt(aCharString, offset, length));
		return tempInt.byteValue();
	}

	public Byte getByteObject(){
	    if(m_objectByte == null){
	        m_objectByte = new Byte(m_internalByte);
	    }
	    return m_objectByte;
	}
	
	public byte getByteValue(){
	    return m_internalByte;
	}
	
	
	public void setValue(byte aByte)
	{
		m_internalByte = aByte;
		m_objectByte = null;
	}


	public void setValue(Byte aByte)
	{
		m_objectByte = aByte;
		m_internalByte = m_objectByte.byteValue();
	}
	
	 
   public static byte[] byteToByteArray(int aNumber) 
    {
        return byteToByteArray(aNumber, new byte[1], 0);
    }
    
    
    public static byte[] byteToByteArray(int aNumber, byte[] aByteArray, int aOffset) 
    {
        // Only the low 8 bits are stored: 255 becomes -1 and 256 becomes 0.
        aByteArray[aOffset] = (byte)((aNumber) & 0xFF);
        return aByteArray;          
    }
	

	public static byte[] byteArrayToByteArray(byte[] aByteArray, int aOffset, int aLength)
	{
		// Copies aLength bytes from aOffset: source {9,8,7,6} with offset 1 and length 2 gives
		// {8,7}.
		byte[] byteArray = new byte[aLength];	
		for (int index = aOffset; index < aOffset + aLength; index++)
		{
			byteArray[index - aOffset] = aByteArray[index];
		}
		return byteArray;
	}
	
	public static int byteArrayToByte(byte[] aBuf, int aStart){
        // The byte is sign-extended, so 0xFF reads as -1, not 255.
        return (int)aBuf[aStart] ;
	}
	
	
	public static byte[] byteToByteTrim(byte[] inBytes, int offset, int lengthToCheck)
	{
		try{
			// drop the trailing zero bytes
			int length;
			// Walks back from the end of the checked range past zero bytes: {5,0,7,0,0} with
			// lengthToCheck 5 keeps {5,0,7}, and interior zeros stay.
			for(length = lengthToCheck; length > 0 && inBytes[offset + length - 1] == 0; length--){}

			if(length == 0){
				return new byte[0];
			}

			byte[] tempBA= new byte[length];
			for(int i=0; i< tempBA.length; i++){
			    tempBA[i]=inBytes[offset+i];
			}
			return tempBA;
		}catch(Exception e){
			// Any exception, such as a range beyond the array, yields an empty array instead of
			// propagating.
			return new byte[0];
		}
	}
	
}
