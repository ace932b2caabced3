/*
 * Describes non-element prolog items to the query layer as fixed pseudo metanodes that differ only
 * in their node type. Every other property is constant: no name or content type, depth 0, field
 * number 3, the schema pseudo-root as parent, and no index, word index, storage annotation or
 * unique constraint. setParent ignores its argument and setComplex always throws
 * UnsupportedOperationException, so an instance never changes after construction. The nine shared
 * constants cover the usual prolog kinds, but the public constructor accepts any node type.
 */
package com.drabenix.server.dsa.tlx.io;

import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;

/**
 * <p>This class represents a pseudo Metanode entity for prologs.</p>
 * 
 */
public final class PrologMetaNode extends TLSMetaNode {
	/**
	 * Created once when the class loads and shared by all callers; since every property is fixed,
	 * one instance per node type is enough to pass around.
	 */
	public static final PrologMetaNode DOCUMENT = new PrologMetaNode( 9 );
	public static final PrologMetaNode XMLDECL  = new PrologMetaNode( 0 );
	public static final PrologMetaNode DOCTYPE  = new PrologMetaNode( 10 );
	public static final PrologMetaNode CDATA    = new PrologMetaNode( 4 );
	public static final PrologMetaNode NAMESPACE= new PrologMetaNode( 13 );
	public static final PrologMetaNode WHITESPACE=new PrologMetaNode( 19 );
	public static final PrologMetaNode COMMENT  = new PrologMetaNode( 8 );
	public static final PrologMetaNode PI       = new PrologMetaNode( 7 );
	public static final PrologMetaNode TEXT     = new PrologMetaNode( 3 );
	
	/**
	 * Read by getNodeType and tested by getDataType; it is public and final, so callers may read
	 * it directly but never change it.
	 */
	public final int m_nodeType;

	public PrologMetaNode( final int nodeType ) {
		// Null goes to the superclass; none of the overrides here depend on it, since each returns
		// a constant or m_nodeType.
		super( null );
		this.m_nodeType = nodeType;
	}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getName() */
	public  final QName getName() 								{ return null; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getDepth() */
	public  final int getDepth()								{ return 0; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getContentType() */
	public  final CharArrayReference getContentType() 			{ return null; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isComplex() */
	public  final boolean isComplex() 							{ return false; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#setComplex(boolean) */
	public  final void setComplex(final boolean isComplex) 		{ throw new UnsupportedOperationException(); }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getNodeType() */
	public  final int getNodeType()								{ return m_nodeType; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getDataType() */
	public  final int getDataType() {
		// text nodes carry string data, all other prolog nodes none
		if( m_nodeType == 3 )
			return 2;
		// Any node type other than 3 falls through here: TEXT (3) yields 2, while CDATA (4),
		// COMMENT (8) or any other value yields 0.
		return 0;
	}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getParent() */
	public  final MetaNode getParent() 							{ return SchemaDefinition.PSEUDO_ROOT; }

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#setParent(com.drabenix.xquery.common.MetaNode) */
	public  final void setParent(final MetaNode node) {}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getFieldNumber() */
	public  final int getFieldNumber() {return 3;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isIndexed() */
	public final boolean isIndexed()  							{return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isWordIndexed() */
	public final boolean isWordIndexed()  						{return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getIndexType() */
	public final int getIndexType()  							{return -1;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isWordListCaseSensitive() */
	public final boolean isWordListCaseSensitive()  			{return false;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getIndex() */
	public final String getIndex() 								{return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getWordIndex() */
	public final String getWordIndex() 							{return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#getStorageAnnotation() */
	public final StorageAnnotation getStorageAnnotation() 		{return null;}

	/**  @see com.drabenix.server.query.metanodes.TLSMetaNode#isUniqueConstraint() */
	public final boolean isUniqueConstraint() 					{return false;}
}
