package com.drabenix.server.customfunction;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;

/** 
 * Represents a custom function argument type for external 
 * custom function.  
*/
public class CustomFunctionArgument
{
	/**
	 * Ctor. The cardinality will be set as appropriate by type passed in
	 * 
	 * @param type. Can be null. <code>SchemaType</code>
	 */ 
	public CustomFunctionArgument(SchemaType type)
	{
		// A non-null type gets cardinality EXACTLY_ONE and a null type gets ZERO_OR_MORE. A null
		// type becomes an Item.ITEM sequence type.
		if( type != null )
			m_cardinality = SequenceType.EXACTLY_ONE;
		else
			m_cardinality = SequenceType.ZERO_OR_MORE;
			
		m_sequenceType = convertSchemaTypeToSequenceType(type, m_cardinality);		
	}
	
	/** 
	* Ctor. 
	* 
	* @param type. Can be null.
	* @param cardinality	
	*/
	public CustomFunctionArgument(SchemaType type, int cardinality)
	{
		m_sequenceType = convertSchemaTypeToSequenceType(type, cardinality); 
		
		m_cardinality = cardinality;		
	}
	
	/** 
	 * Ctor. Builds the sequence type directly from an item type.
	 */  
	public CustomFunctionArgument(ItemType itemType, int cardinality)
	{
		// The item type is used as given, with no name check.
		m_sequenceType = new SequenceType(itemType, cardinality);
		
		m_cardinality = cardinality;		
	}
	
	public final SequenceType getSequenceType()
	{
		return m_sequenceType;
	}
	
	public final int getCardinality()
	{
		return m_cardinality;
	}
	   
	private SequenceType convertSchemaTypeToSequenceType(SchemaType type, int cardinality)
	{
		SequenceType sequenceType;
		
		// ANY_TYPE is handled like null and becomes Item.ITEM. Any other type is mapped to its
		// base atomic type.
		if( type != null && (DataTypes.ANY_TYPE != type.getIntValue()) )
		{
			sequenceType = new SequenceType(
				BaseAtomicType.getBaseAtomicType(type.getIntValue()), cardinality);
			
			// This throws an unchecked RuntimeException from the constructor when the mapped
			// type's name differs from the given type's QName.
			verifyTypeMatchedConversion(sequenceType.getItemType(), type);
		}
		else
		{
			sequenceType = new SequenceType(Item.ITEM, cardinality);
		}
		
		return sequenceType; 
	}   
	   
	/** 
	 * Failure can be caused by: 
	 * Name space mismatch of qualified name;
	 * Name of type mismatched. 
	 * 
	 * @exception RuntimeException 
	 */
	private static void verifyTypeMatchedConversion(ItemType itemType, SchemaType type)
	{
		if( !type.getQName().equals(itemType.getTypeName()) )
		{
			throw new RuntimeException(
				"Invalid or unsupported custom-function schema type: " + type.toString());
		}
	}
	
	private SequenceType m_sequenceType;
	private int          m_cardinality;
}
