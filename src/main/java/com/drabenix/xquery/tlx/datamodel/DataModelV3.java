package com.drabenix.xquery.tlx.datamodel;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.containment.ContainmentFactory;
import com.drabenix.xquery.tlx.containment.ContainmentFactoryV3;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

/**
 * This class represents the data model for TLX version 3.0.
 */
public class DataModelV3
	extends AbstractDataModel
{
    /**
	 * Singleton instance.
	 * 
	 * @see #getInstance()
	 */
	private static final DataModel INSTANCE = new DataModelV3();
    
    /**
     * The document node is a static singleton representing the document.
     * Document nodes are not standard nodes and do not exist in the network.
     * However, this abstraction is defined for use in such cases.  They exist
     * to provide indexes for top level nodes.
     */
    private static final Node DOCUMENT_NODE;
    
    /**
     * The firstNodeIndex and documentNode index.  This differs by data model
     * on the field value.
     */
    private static final NodeIndex FIRST_NODE_INDEX = new NodeIndex( 0 );
    /**
     * FIRST_NODE_INDEX must stay declared above this block, which configures it after it is
     * constructed with 0.
     */
    static
    {
        FIRST_NODE_INDEX.setPosition( 1 );
        // The first node index and the document node both use field 3.
        FIRST_NODE_INDEX.setField( 3 );
        DOCUMENT_NODE = new Node();
        DOCUMENT_NODE.m_index.setIndex( 0 );
        // Matches the first node index's field. getFieldNumber() falls back to this node's field.
        DOCUMENT_NODE.m_index.setField( 3 );
        // The document node is given the maximum next index, so its range has no upper end.
        DOCUMENT_NODE.m_nextIndex.assumeMax();
        DOCUMENT_NODE.m_nodeType = NodeTypes.DOCUMENT;
        DOCUMENT_NODE.m_dataType = DataTypes.ANY_TYPE;
        // The depth is 0 here, whereas V2 uses -1.
        DOCUMENT_NODE.m_depth = 0;
        DOCUMENT_NODE.m_prefixIndex = 0xFFFF;
        DOCUMENT_NODE.m_binaryLength = 0;
        DOCUMENT_NODE.m_length = 0;
        DOCUMENT_NODE.m_name = null;
        DOCUMENT_NODE.m_isComplete = true;
    }
    
    /**
     * Static instance accessor for the singleton.
     * 
     * @return a singleton instance for the data model to use.
     */
    public static DataModel getInstance()
    {
        // The same shared instance on every call.
        return INSTANCE;
    }
    
    /*
     * Returns the numeric value of the TLX version of the data model.
     *
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getVersionNumber()
     * @see DataModel#getVersionNumber()
     */
    @Override
    public final int getVersionNumber()
    {
        // Key under which register() and lookup() file this model.
        return 3;
    }

    /*
     * Returns the size of the header for all nodes returned by a service
     * that uses this data model to represent nodes.
     *
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getNodeHeaderSize()
     * @see DataModel#getNodeHeaderSize()
     */
    @Override
    public final int getNodeHeaderSize()
    {
        // Used by getMaxNodeSize(): 16 + 65532 + 4 = 65552.
        return 16;
    }

    // V3 nodes carry a footer
    @Override
    public final int getNodeFooterSize()
    {
        // Overrides the base value of 0. It adds 4 bytes to the maximum node size.
        return 4;
    }

    /*
     * Returns the first node index for nodes returned by a service that uses
     * this data model to represent nodes.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getFirstNodeIndex()
     * @see DataModel#getFirstNodeIndex()
     */
    @Override
    public final NodeIndex getFirstNodeIndex()
    {
        // The shared mutable instance is returned by reference. Mutating it affects every caller.
        return FIRST_NODE_INDEX;
    }

    /*
     * Returns the document node.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getDocumentNode()
     * @see DataModel#getDocumentNode()
     */
    @Override
    public final Node getDocumentNode()
    {
        // The shared static node is returned by reference. Writing its fields affects every query.
        return DOCUMENT_NODE;
    }

    /*
     * Returns the metadata field number for nodes returned by a service that uses
     * this data model to represent nodes.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getFieldNumber(com.drabenix.xquery.common.MetaNode)
     * @see DataModel#getFieldNumber(MetaNode)
     */
    @Override
    public final int getFieldNumber( MetaNode metaNode )
    {
        // With assertions disabled, a null meta node fails with a NullPointerException on the next
        // line.
        assert metaNode != null : "DataModelV3::getFieldNumber(): metaNode is null.";
        // A positive handle requires a TLXMetaNode. Otherwise the document node's field is used,
        // which is set in the static block.
        return metaNode.getHandle() > 0 ? ((TLXMetaNode)metaNode).getFieldNumber() :
            DOCUMENT_NODE.getFieldNumber();
    }

    /*
     * TLX V3.0 containment factory singleton instance.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getContainmentFactory()
     * @see com.drabenix.xquery.tlx.containment.ContainmentFactoryV3#getInstance()
     */
    @Override
    public final ContainmentFactory getContainmentFactory()
    {
        // V3 shares the factory with V2.
        return ContainmentFactoryV3.getInstance();
    }

    /*
     * Obtain the prefix handler from the schema definition of the query state.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getPrefixHandler(com.drabenix.xquery.tlx.TLXQueryState)
     */
    @Override
    public final PrefixHandler getPrefixHandler( TLXQueryState queryState )
        throws TLException
    {
        // Unlike V2, the handler comes from the query's schema definition. That lookup may throw
        // TLException.
        return queryState.getSchemaDefinition().getPrefixHandler();
    }

    /*
     * TLX V3 Implementation method for determining the next index of a node
     * sequentially.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#setNextIndex(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.NodeIndex)
     * @see DataModel#setNextIndex(Node, NodeIndex)
     */
    @Override
    public final void setNextIndex( Node node, NodeIndex stagedIndex )
    {
    	// The node's index is copied first, so the position set next applies to that copy.
    	stagedIndex.assume( node.m_index );
    	// V3 changes only the position here. V2 bumps the index instead.
    	stagedIndex.setPosition( 2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void increment( NodeIndex stagedIndex )
    {
        // Read once so that the comparison and the increment use the same value.
        final long fraction = stagedIndex.getFraction();
        // Adding 1 at Long.MAX_VALUE would wrap to Long.MIN_VALUE, so the value carries into the
        // index instead.
        if ( fraction == Long.MAX_VALUE )
        {
            // The carry case: for example, (5, Long.MAX_VALUE) becomes (6, 0).
            stagedIndex.setIndex( stagedIndex.getIndex() + 1, 0L );
        }
        else
        {
            // The normal case keeps the index and advances the fraction: for example, (5, 7)
            // becomes (5, 8).
            stagedIndex.setIndex( stagedIndex.getIndex(), fraction + 1 );
        }
    }
}
