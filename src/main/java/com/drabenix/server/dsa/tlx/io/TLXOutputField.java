package com.drabenix.server.dsa.tlx.io;

import com.drabenix.server.dsa.tlx.AbstractNativeField;
import com.drabenix.server.jni.Field;
import com.drabenix.server.query.metanodes.TLSMetaNode;

/** 
 * <p> This class represents and entity for the field reference of an 
 * output entity during positional parsing of it </p>
 */
public class TLXOutputField extends AbstractNativeField
{
	/** field number of the field for which the class represents */
	protected final int m_fieldNumber;
	
	/** MetaNode associated to this fetch item */
	protected final TLSMetaNode m_metaNode;
	
	/** 
	 * Number of the unique constraint set of this field
	 * */
	protected int m_constraintSetNumber;

	/**
	 * Constructor for TLXOutputField
	 * @param fieldNumber
	 * @param metaNode
	 * @param constraintSetNumber
	 */
	public TLXOutputField(final int fieldNumber, final TLSMetaNode metaNode, int constraintSetNumber) {
		// Field numbers start at 1, and the document metadata node uses field 1; -90 is the token
		// field (TLXOutputFile.getField). The check runs only when assertions are enabled.
		assert fieldNumber > 0 || fieldNumber == Field.TOKEN_FIELD;
		this.m_fieldNumber = fieldNumber;
		// The meta node is not checked for null and is returned as is by getMetaNode.
		this.m_metaNode    = metaNode;
		// getUniqueConstraint returns this set number, not a flag. It is protected and not final,
		// so subclasses can change it after construction.
		this.m_constraintSetNumber = constraintSetNumber;
	}

	/** @see com.drabenix.server.dsa.tlx.AbstractNativeField#getFieldNumber() */
	public int getFieldNumber() {
		return this.m_fieldNumber;
	}

	/** @return the metaNode associated with the field that this object is handling. */
	public final TLSMetaNode getMetaNode() {
		return this.m_metaNode;
	}
	
	/**
	 * Returns the unique constraint set number of this field
	 * @return int
	 */
	public final int getUniqueConstraint() {
		return this.m_constraintSetNumber;
	}


}
