package com.drabenix.server.customfunction;

import com.drabenix.util.xml.SchemaType;

/** 
 * Represents a custom function return type for external
 * custom function
 */
public class CustomFunctionReturnType
{
	/** 
	* Ctor.
	* 
	* @param type. Can be null, then it will be set to ANY_TYPE
	*/
	public CustomFunctionReturnType(SchemaType type)
	{
		// A null type becomes ANY_TYPE before the cardinality is derived.
		if( type != null )
			m_type = type;
		else
			m_type = SchemaType.ANY_TYPE;
			
		// Cardinality follows the resolved type: an int value of 1 gives -1, and anything else
		// gives -4.
		if( m_type.getIntValue() == 1 )
			m_cardinality = -1;
		else
			m_cardinality = -4; 
	}
	
	/**
	 * Ctor. 
	 * 
	 * @param type Can be null, then it will be set to ANY_TYPE 
	 * @param cardinality
	 */
	public CustomFunctionReturnType(SchemaType type, int cardinality) {
		
		if( type != null )
			m_type = type;
		else
			m_type = SchemaType.ANY_TYPE;
		
		// The cardinality is taken as given, not derived from the type.
		m_cardinality = cardinality;
	}
	
	public final SchemaType getType()
	{
		return m_type;
	}
	
	public final int getCardinality()
	{
		return m_cardinality;
	}
	 
	private final SchemaType m_type;
	
	private final int m_cardinality;	
    
}
