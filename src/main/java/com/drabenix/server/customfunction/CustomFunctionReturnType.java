package com.drabenix.server.customfunction;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.SequenceType;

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
			
		// Cardinality follows the resolved type: ANY_TYPE gives ZERO_OR_MORE, and anything else
		// gives EXACTLY_ONE.
		if( m_type.getIntValue() == DataTypes.ANY_TYPE )
			m_cardinality = SequenceType.ZERO_OR_MORE;
		else
			m_cardinality = SequenceType.EXACTLY_ONE; 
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
