/*
 * Integer value type on AbstractInteger; getCanonicalForm writes the held int into the caller's
 * array at index 0 and returns that array.
 */
package com.drabenix.server.datatypes;

public class IntegerExtension extends AbstractInteger
{

	public IntegerExtension()
	{
		super();
	}

	public IntegerExtension( String strInt )
	{
		super(strInt);
	}
	
	public IntegerExtension( int i )
	{
		super(i);
	}
	public  byte[] getCanonicalForm( byte []byteA )
	{
		AbstractInteger.intToByte( m_internalI, byteA , 0 );
		return byteA;
	}
}
