package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.xquery.functions.CustomCall;

/**
 * A <code>CustomCallFactory</code> represents information
 * about a custom call function. it's the concept of server side.
 *
 * It is essentially a factory for implementions of <code>CustomCall</code>
 */
public interface CustomCallFactory {
	
	/**
	 * Namespace of the calls this factory creates. getCustomCall takes a name within this
	 * namespace.
	 */
	String getNamespace() throws TLException;
    
    /**
     * Get an instance of the custom call.
     * 
     * @param name The name of the function in the namespace (NCName). 
     * 
     * @return Instance of <code>CustomCall</code>. 
     * 
     * @exception TLException - A custom exception is thrown when the call is not 
     *       distributable.
     */
    CustomCall getCustomCall (String name)
        throws TLException;
    
}
