/*
 * Gives custom functions a base class in which every parameter-binding method throws the shared
 * UNSUPPORTED_METHOD exception. A subclass therefore overrides only the parameter kinds it accepts
 * and still has to supply execute. Two static helpers serve implementations. One requires an
 * active transaction on a publisher server; the other turns a URI string, resolved through the
 * query runtime, into an internal entry id.
 */
package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.transaction.RequestBoundedInTransactionRequiredException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

public abstract class AbstractCustomFunctionAdapter
	implements CustomFunction
{
	/**
	 * One instance, built in the static initializer, is thrown by every default method, so its
	 * stack trace is the one captured at class initialization, not at the failing call.
	 */
	protected static final CustomFunctionException UNSUPPORTED_METHOD;
	
    public void addBooleanParameter(int ordinalInFunctionCall, boolean parameterAsBoolean) 
    	throws TLException 
   	{
		throw UNSUPPORTED_METHOD;
	}
    
	public void addByteParameter(int ordinalInFunctionCall, byte parameterAsByte)
    	throws TLException
	{
		throw UNSUPPORTED_METHOD;
	}

    public void addFloatParameter(int ordinalInFunctionCall, float parameterAsFloat)
    	throws TLException
  	{
		throw UNSUPPORTED_METHOD;
	}

    public void addInputSequenceParameter(QueryRuntime queryRuntime,
                                                         int ordinalInFunctionCall, 
                                                         InputSequence inputSequence)
    	throws TLException
    {
		throw UNSUPPORTED_METHOD;
    }
    
	public void addIntParameter(int orindalInFunctionCall, int parameterAsInt)
    	throws TLException
	{
		throw UNSUPPORTED_METHOD;
	}

    public void addLongParameter(int ordinalInFunctionCall, long parameterAsLong)
    	throws TLException
    {
		throw UNSUPPORTED_METHOD;
	}

	public void addShortParameter(int ordinalInFunctionCall, short parameterAsShort) 
    	throws TLException
    {
		throw UNSUPPORTED_METHOD;
	}

    public void addStringParameter(QueryRuntime queryRuntime,
                                                      int ordinalInFunctionCall, 
                                                      String parameterAsString) 
    	throws TLException 
    {
		throw UNSUPPORTED_METHOD;
	}

    public static void assertRequestBoundedInTransactionRequired()
		throws TLException
	{
		// On a non-publisher server the check is skipped and the method returns without error.
		if( Server.isPublisher() )
   		{
			TLTransactionManager tm = 
				(TLTransactionManager)Server.getInstance().getTransactionManager();

			// Throws when the server's transaction manager reports that no transaction is active.
			if( !tm.hasTransaction() )
			{
				throw new RequestBoundedInTransactionRequiredException();
			}
		}
	}

	protected static InternalEntryId getInternalEntryIdFromGivenUriString(
		QueryRuntime runtime, String uri)
    	throws TLException
	{
		// The URI string is first resolved against the runtime as an external entry id, then
		// converted to the internal form.
		return new InternalEntryId(new ExternalEntryId(runtime, uri));
	}
	
	static
	{
		UNSUPPORTED_METHOD = new CustomFunctionException();
		
		UNSUPPORTED_METHOD.setArguments("Unsupported. Must be implemented by" +
										"subclsasses. ");
	}
}
