/*
 * Long value type on AbstractLong whose constructors pass straight to the superclass;
 * getCanonicalForm writes the held long into the caller's array at index 0 and returns that array.
 */
package com.drabenix.server.datatypes;

public class LongExtension extends AbstractLong
{
	public LongExtension()
	{
		super();
	}

	public LongExtension( String stringValue )
	{
		super(stringValue);
	}
	
	public LongExtension( long longValue )
	{
		super(longValue);
	}

	public LongExtension( Long longObject )
	{
		super(longObject);
	}

	public  byte[] getCanonicalForm( byte []byteA )
	{
		AbstractLong.longToByte( m_internalL, byteA , 0 );	
		return byteA;
	}

}
