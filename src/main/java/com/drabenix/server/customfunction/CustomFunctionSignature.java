package com.drabenix.server.customfunction;

import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.SequenceType;

/** 
 * Represents a custom function signature for external
 * custom functions.
 */
public class CustomFunctionSignature
{
	/**
	 * Ctor.
	 * 
	 * @param returnType Can be <code>null</code>. If it's null, it will be set 
	 * to ANY_TYPE
	 * @param arguments. Can be <code>null</code>. If it's null, it will be set
	 * to an empty array
	 * 
	 */
	public CustomFunctionSignature(CustomFunctionReturnType returnType, 
									CustomFunctionArgument[] arguments)
	{
		// A null return type becomes ANY_TYPE with cardinality -1 set explicitly.
		if( returnType != null )
			m_returnType = returnType;
		else
			m_returnType = new CustomFunctionReturnType(
				SchemaType.ANY_TYPE, SequenceType.ZERO_OR_MORE);
		
		if( arguments != null )
		    m_arguments = arguments;
		else
		    m_arguments = new CustomFunctionArgument[0];	
	}
	
	public CustomFunctionReturnType getReturnType()
	{
		return m_returnType;
	}
	
	public CustomFunctionArgument[] getArguments()
	{
		// Returns the stored array itself. Elements replaced later are not reflected in argument
		// types that were already computed.
		return m_arguments;	
	}
     
	/**
	 * Returns the sequence types of the arguments, computed on first use.
	 * 
	 * @return SequenceType array of sequence type of argument type
	 */
	public SequenceType[] getArgumentTypes()
	{
		// Built on the first call and then reused, so it reflects the arguments as they were at
		// that moment.
		if( m_argumentTypes == null )
		{		
			m_argumentTypes = new SequenceType[m_arguments.length];
			
			for( int i = 0; i < m_arguments.length; ++i )
				m_argumentTypes[i] = m_arguments[i].getSequenceType();
		}
		
		return m_argumentTypes;
	}
	
	
	private final CustomFunctionReturnType m_returnType; 
	
	private final CustomFunctionArgument[] m_arguments;
	
	private SequenceType[] m_argumentTypes;
}
