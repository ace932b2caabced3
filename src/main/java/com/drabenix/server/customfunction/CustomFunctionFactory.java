package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;

/** 
 * Implementation of this interface provides information about a 
 * custom function. it's the concept of server side.
 *
 * It is essentially a factory for implementations of <code>CustomFunction</code>.
*/
public interface CustomFunctionFactory
{
	/**
     * Get an instance of the custom function where the implementation is  
     * provided by the user of this library.
     *
     * @return Instance of <code>CustomFunction</code>.
     *
     * @exception TLException - A custom exception is thrown when this function is not 
     *       distributable.
     */
	CustomFunction getCustomFunction()
        throws TLException;      
	
	boolean isDataSourceFunction(); 
 	  
	boolean isCollectionFunction();
	
	String getCollectionURL()
	    throws TLException;
	
    String getFunctionName();
	
    String getNamespace () throws TLException; 
	
	/**
	 * BaseCustomFunctionFactory returns an array holding a single signature.
	 */
	CustomFunctionSignature[]  getSignatures();
	
	boolean isXmlReturnType();
	
	CharString getDescription();
	
	/**
	 * In BaseCustomFunctionFactory this is built once, from the namespace and the function name.
	 */
	QName getFunctionQName();
}
