package com.drabenix.server.jni;

import com.drabenix.util.exception.ChainableException;

/** TLXJException    -        class used to wrap various errors.
 * 						Its just a ChainableException.
 *
 */
public class TLXJException
	extends ChainableException
{
	// the base error code, 080
	public static final String ERROR_CODE = "080";

	public TLXJException( String message, Exception chainedException )
	{
		super( message, chainedException );
	}
	
	public TLXJException( String message, ChainableException chainedException )
	{
		super( message, chainedException );
	}
	
	public TLXJException( String message )
	{
		super( message );
	}
	
	public TLXJException()
	{
		super();
	}
	
	/**
	 * Sets the error code, built from the base error code and
	 * the given number padded to two digits.
	 * 
	 * @param errorCode unique int identifying an error
	 */
	public void setErrorCode( long errorCode )
	{
		// Single digits are padded so the code stays five characters: 3 gives "08003" and 12 gives
		// "08012". Values of 100 or more give longer codes, such as "080123".
		if( errorCode < 10 ) 
			setCode( ERROR_CODE + "0" + Long.toString( errorCode ) );
		else
			setCode( ERROR_CODE + Long.toString( errorCode ) );
	}
}
