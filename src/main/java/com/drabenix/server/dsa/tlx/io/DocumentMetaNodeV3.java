package com.drabenix.server.dsa.tlx.io;

import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * <p>This class is a structure of the metaData that is used in the first field of the
 * query output.</p>
 */
public final class DocumentMetaNodeV3 extends TLSMetaNode {
	
	/**
	 * Document-level metadata whose values are written as the node data. Reads below also update
	 * it.
	 */
	private final MetaData m_metaData;

	/**
	 * constructor
	 * @param metaData the document level metaData for a query
	 */
	public DocumentMetaNodeV3( final MetaData metaData ) {
		// No schema node backs this pseudo node. Every property below is a constant, and the
		// document always reports field number 1.
		super( null );
		this.m_metaData = metaData;
	}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getName() */
	public  final QName getName() {return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getDepth() */
	public final int getDepth() {return 0;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getContentType() */
	public  final CharArrayReference getContentType() {return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isComplex() */
	public  final boolean isComplex() {return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#setComplex(boolean) */
	public  final void setComplex(boolean isComplex) {throw new UnsupportedOperationException();}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getNodeType() */
	public  final int getNodeType() {return 3;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getDataType() */
	public  final int getDataType() {return 0;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getParent() */
	public  final MetaNode getParent() {return SchemaDefinition.PSEUDO_ROOT;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#setParent(com.drabenix.xquery.common.MetaNode) */
	public  final void setParent(final MetaNode node) {}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getFieldNumber() */
	public  final int getFieldNumber() {return 1;}  // document is the first field

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isIndexed() */
	public final boolean isIndexed()  {return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isWordIndexed() */
	public final boolean isWordIndexed()  {return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getIndexType() */
	public final int getIndexType()  {return -1;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isWordListCaseSensitive() */
	public final boolean isWordListCaseSensitive()  {return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getIndex() */
	public final String getIndex() {return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getWordIndex() */
	public final String getWordIndex() {return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getStorageAnnotation() */
	public final StorageAnnotation getStorageAnnotation() {return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isUniqueConstraint() */
	public final boolean isUniqueConstraint() {return false;}

	/**
	 * This is a getter with side effects. Each call may refresh timestamps in m_metaData before it
	 * is serialized.
	 */
	public CharArrayReference getNodeDataValue() {
		// The instruction is compared by identity with XSBoolean.FALSE. Any other instance
		// refreshes the cache timestamp on every read.
		if ( m_metaData.getInstruction() != XSBoolean.FALSE )
			m_metaData.setCacheLastUpdateTimestamp( System.currentTimeMillis() );

		
		// A non-positive time-to-live counts as unset and is seeded from the cache timestamp. Once
		// it is positive, later reads leave it alone.
		if( this.m_metaData.getLastTimeToLive() <= 0 )
			m_metaData.setLastTimeToLive(m_metaData.getCacheLastUpdateTimestamp());
		
		return this.m_metaData.asCharArrayReference();
	}
	
	/**
	 * gets the nodeDataValue in byte
	 * @return ByteArrayReference
	 */
	public ByteArrayReference getNodeDataValueInByte() {
		if ( m_metaData.getInstruction() != XSBoolean.FALSE )
			m_metaData.setCacheLastUpdateTimestamp( System.currentTimeMillis() );

		if( this.m_metaData.getLastTimeToLive() <= 0 )
			m_metaData.setLastTimeToLive(m_metaData.getCacheLastUpdateTimestamp());
		
		// Only the byte form records the population time, and only for internal updates.
		// getNodeDataValue never sets it.
		if(m_metaData.isInternalUpdate())
			this.m_metaData.setLastPopulationTime(System.currentTimeMillis());
		return this.m_metaData.asByteArrayReference();
	}
}
