/*
 * Stands in for a collection-backed custom call whose real implementation depends on the
 * collection URL given as argument 1. Binding that string argument resolves it against the
 * runtime's base URI when needed and validates it as a queriable. It then asks the
 * DataSourceCustomCallFactory for the matching CustomCall and stores it in m_customCall. Every
 * later bind and the final call are forwarded to that delegate. Argument 1 must therefore be bound
 * first; otherwise each forwarding method throws an illegal-state CustomFunctionException.
 */
package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.CustomCall;
import com.drabenix.xquery.io.InputSequence;

/** 
 * The adapter facade that is being part of transparent support of engine 
 * redirection with collection support. 
 */
public class CollectionCustomCallFacade
	implements CustomCall
{
	public CollectionCustomCallFacade(
		DataSourceCustomCallFactory dataSourceCustomCallFactory,
		String customCallName)
	{
		assert dataSourceCustomCallFactory != null;
			
		assert customCallName != null && customCallName.length() > 0;
		
		m_dataSourceCustomCallFactory = dataSourceCustomCallFactory;
		
		m_functionName = customCallName;
		
		// Stays null until argument 1 is bound; verifyCustomCallAlreadyInit checks it to reject
		// binds and calls that come too early.
		m_customCall = null;
	}

	public void bindArgument(QueryRuntime runtime, int ordinalInCall, InputSequence value) 
		throws TLException
	{
		assert ordinalInCall > 0;
		
		// Argument 1 may not be an input sequence. Input sequences at other positions are
		// forwarded to the delegate.
		if( ordinalInCall == COLLECTION_URL_ARGUMENT_POSITION )
		{
			CustomFunctionException ex = new CustomFunctionException();
			
			ex.setArguments("In this custom function whose name: " + m_functionName + " the first " +
				"argument parameter must be collection url string.");
			
			throw ex;		
		}
		
		// Any other position is forwarded, which still fails if argument 1 has not been bound yet.
		bindInputSequenceArgumentToCustomCall(runtime, ordinalInCall, value);
	}

	public void bindArgument(QueryRuntime runtime, int ordinalInCall, TypedValue value)
		throws TLException
	{
		assert ordinalInCall > 0;
	
		TypedValue value_ = value;
		
		if( ordinalInCall == COLLECTION_URL_ARGUMENT_POSITION ) 
		{
			// Must have the right type. Here, it's string
	
			verifyArgumentStringTypeExpected(value);
	
			String currentDirUri = runtime.getBaseURI() == null ? null: runtime.getBaseURI().toString();
	
			// Relative URL example: a base URI B and the value "orders" give B + "orders", joined
			// with no separator added. A value containing "://", or a null base URI, leaves the
			// value unchanged.
			if( currentDirUri != null && value.toString().indexOf("://") == -1 )
			{
				value_ = new XSString( currentDirUri + value.toString() );
			}
	
			// Binding argument 1 again replaces the delegate with a fresh one from the factory.
			initializeCustomCall(runtime, value_);
		}
	
		// The delegate also receives argument 1, as the resolved URL rather than the raw value.
		bindArgumentToCustomCall(runtime, ordinalInCall, value_);
	}

	public void call(
        QueryRuntime runtime,
        OutputSequence outputSequence)
		throws TLException
	{
		callCurrentContext(runtime, outputSequence);
	}

	public Object getSyncObject()
	{
		// No synchronization object is offered to callers.
		return null;
	}

	protected void initializeCustomCall(QueryRuntime runtime, TypedValue value)
		throws TLException
	{
		verifyCollectionUrlArgument(value);
	
		String collectionUrlStr = value.toString();
	
		// The factory picks the delegate from the resolved URL together with this facade's
		// function name.
		m_customCall = m_dataSourceCustomCallFactory.getCollectionCustomCall(
			runtime, collectionUrlStr, m_functionName);
	}

	protected void bindArgumentToCustomCall(QueryRuntime runtime, 
		int ordinalInCall, TypedValue value)
    	throws TLException
    {
    	verifyCustomCallAlreadyInit();
    	
    	m_customCall.bindArgument(runtime, ordinalInCall, value);
    }

	protected void bindInputSequenceArgumentToCustomCall(QueryRuntime runtime, 
		int ordinalInCall, InputSequence value)
    	throws TLException
    {
    	verifyCustomCallAlreadyInit();
    	
    	m_customCall.bindArgument(runtime, ordinalInCall, value);
    }

	protected void callCurrentContext(QueryRuntime runtime, OutputSequence outputSequence)
		throws TLException
	{
		verifyCustomCallAlreadyInit();
	
		m_customCall.call(runtime, outputSequence);
	}

	private static void verifyArgumentStringTypeExpected(TypedValue value)
    	throws TLException
	{
		// Only a value whose type id equals the string type's id passes; any other value fails
		// with a message naming both types.
		if( value.getTypeId() != SchemaType.STRING.getIntValue() )
		{
			CustomFunctionException ex = new CustomFunctionException();
			
			ex.setArguments("Wrong type value of argument value expected. " + "\n" +
				"Type expected  = " + SchemaType.STRING.toString() + "\n" +
				"Type passed in = " + value.getTypeName().toString() );
			
			throw ex;	
		}
	}

	private static void verifyCollectionUrlArgument(TypedValue value)
		throws TLException
	{
		// Looking up the queriable validates the collection URL; the result is not used.
	
		ServerRuntime.getInstance().getQueriable(value);
	}

	private void verifyCustomCallAlreadyInit()
		throws TLException
	{
		if( null == m_customCall )
		{
			CustomFunctionException ex = new CustomFunctionException();
			
			ex.setArguments("Illegal state. The custom call in current context has " +
				"not been initialized.");
			
			throw ex;	
		}
	}

	private String m_functionName;

	private CustomCall m_customCall;
	
	private DataSourceCustomCallFactory m_dataSourceCustomCallFactory;

	private static final int COLLECTION_URL_ARGUMENT_POSITION = 1;
}
