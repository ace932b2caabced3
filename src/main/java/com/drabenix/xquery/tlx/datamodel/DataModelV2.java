package com.drabenix.xquery.tlx.datamodel;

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
import com.drabenix.xquery.tlx.prefixes.TLXPrefixHandlerV2;

/**
 * Version 2 model. It has an 8 byte header and no footer, and its field numbers fall back to 0.
 */
public class DataModelV2
    extends AbstractDataModel
{
	/**
	 * Singleton instance.
	 * 
	 * @see #getInstance()
	 */
	private static final DataModel INSTANCE = new DataModelV2();
    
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
    private static final NodeIndex FIRST_NODE_INDEX = new NodeIndex( 1 );
    /**
     * FIRST_NODE_INDEX must stay declared above this block. Reading it from a static initializer
     * before its declaration is an illegal forward reference. INSTANCE is already built when this
     * block runs, but its constructor touches neither field.
     */
    static
    {
        DOCUMENT_NODE = new Node();
        DOCUMENT_NODE.setNodeIndex( FIRST_NODE_INDEX );
        // The document node is given the maximum next index, so its range has no upper end.
        DOCUMENT_NODE.m_nextIndex.assumeMax();
        // Field 0 matches what getFieldNumber() returns for meta nodes with no positive handle.
        DOCUMENT_NODE.m_index.setField( 0 );
        DOCUMENT_NODE.m_nodeType = NodeTypes.DOCUMENT;
        DOCUMENT_NODE.m_dataType = DataTypes.ANY_TYPE;
        // The depth is -1 here, whereas V3 uses 0 for its document node.
        DOCUMENT_NODE.m_depth = -1;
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
        return 2;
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
        // Used by getMaxNodeSize(): 8 + 65532 + 0 = 65540.
        return 8;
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
        // The shared instance is returned by reference. A caller that mutates it changes the first
        // index for every user.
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
        // The shared static node is returned by reference. Writing its fields affects every query
        // that uses this model.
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
        assert metaNode != null : "DataModelV2::getFieldNumber(): metaNode is null.";
        // A meta node with a positive handle must be a TLXMetaNode, otherwise the cast throws
        // ClassCastException. A handle of 0 or less maps to field 0.
        return metaNode.getHandle() > 0 ? ((TLXMetaNode)metaNode).getFieldNumber() : 0;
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
        // V2 shares the factory with V3, so containment rules are the same for both versions.
        return ContainmentFactoryV3.getInstance();
    }

    /*
     * Creates a V2 prefix handler for the query of the query state.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getPrefixHandler(com.drabenix.xquery.tlx.TLXQueryState)
     * @see com.drabenix.xquery.tlx.prefixes.TLXPrefixHandlerV2#TLXPrefixHandlerV2(TLXQuery)
     */
    @Override
    public final PrefixHandler getPrefixHandler( TLXQueryState queryState )
    {
        // Builds a new handler on each call. queryState must be non-null. This override declares
        // no TLException.
        return new TLXPrefixHandlerV2( queryState.getQuery() );
    }

    /*
     * TLX V2 Implementation method for determining the next index of a node
     * sequentially.
     * 
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#setNextIndex(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.NodeIndex)
     * @see DataModel#setNextIndex(Node, NodeIndex)
     */
    @Override
    public final void setNextIndex( Node node, NodeIndex stagedIndex )
    {
    	// Copies the node's index into the staged index and then bumps it. V3 instead sets
    	// position 2 without bumping.
    	stagedIndex.assume( node.m_index ).bump();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void increment( NodeIndex stagedIndex )
    {
        // Advances the whole index and drops the fraction. For example, (5, 7) becomes (6, 0).
        stagedIndex.setIndex( stagedIndex.getIndex() + 1, 0L );
    }
}
