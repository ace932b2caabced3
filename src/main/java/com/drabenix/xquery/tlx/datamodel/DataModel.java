package com.drabenix.xquery.tlx.datamodel;

import com.drabenix.error.TLException;
import com.drabenix.util.SparseArray;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.containment.ContainmentFactory;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

/**
 * Base for the versioned data models. Each instance is keyed in a shared table by its own version
 * number.
 */
public abstract class DataModel
{
    /**
     * Lookup table using the version number as the key and the
     * DataModel as the value.  See lookup() and register for
     * lifecycle information.
     */
    private static final SparseArray LOOKUP_TABLE = new SparseArray();
    /**
     * Lookup interface for returning the DataModel for any given
     * version number.
     * 
     * @param versionNumber The TLX version to obtain the DataModel for.
     * 
     * @return The DataModel instance for the provided version number.
     */
    public static DataModel lookup( final int versionNumber )
    {
        // The sparse array returns Object, so the entry is cast back to DataModel.
        final DataModel dataModel = (DataModel)LOOKUP_TABLE.elementAt( versionNumber );
        // Only an assertion guards an unregistered version. With assertions disabled the method
        // returns null and the caller fails later.
        assert dataModel != null :
            "DataModel::register(): instance not registered for version number: " +
            versionNumber;
        // The same registered instance is returned to every caller.
        return dataModel;
    }
    
    /**
     * Used by the DataModel implementations to register themselves
     * for the version they support.
     * 
     * @param dataModel The DataModel instance to register.
     */
    public static void register( DataModel dataModel )
    {
        // With assertions disabled, a null instance fails with a NullPointerException on the next
        // line.
        assert dataModel != null : "instance is null";
        // The key comes from the instance itself, so a model can register only under its own
        // version number.
        int versionNumber = dataModel.getVersionNumber();
        // A second registration for the same version is rejected rather than replacing the first.
        // The first instance remains in the table.
        if ( LOOKUP_TABLE.elementAt( versionNumber ) != null )
        {
            // Reached on a duplicate registration. Nothing in the table is changed.
            throw new UnsupportedOperationException( "DataModel::register()" +
                ": instance already registered for version number: " + versionNumber );
        }
        // Registered versions stay in the table for the life of the class. Nothing here removes
        // them.
        LOOKUP_TABLE.set( versionNumber, dataModel );
    }
    
    /**
     * Version specific call for returning the version number.
     * 
     * @return the version number for this DataModel instance.
     */
    public abstract int getVersionNumber();
    
    /**
     * Version specific call for obtaining the node header size.
     * 
     * @return the size of the node record header.
     */
    public abstract int getNodeHeaderSize();
    
    /**
     * Version specific call for obtaining the maximum allowable data size of a
     * node without any padding or footer.
     * 
     * @return the maximum allowable data size for the data model.
     */
    public abstract int getMaxNodeDataSize();
    
    /**
     * Version specific call for obtaining the maximum allowable node size.
     * 
     * @return the maximum node size, including header, data, and footer.
     */
    public abstract int getMaxNodeSize();
    
    /**
     * Version specific call for obtaining the padding needed after node data.
     * 
     * @param dataLength The length of the node data.
     * 
     * @return the number of padding bytes following the data.
     */
    public abstract int getDataPaddingSize( int dataLength );
    
    /**
     * Version specific call to obtain the size of the node footer.
     * 
     * @return the size of any footer information in the node.
     */
    public abstract int getNodeFooterSize();
    
    /**
     * Version specific call for obtaining the first node index;
     * 
     * @return the first node index or ROOT for the data model.
     */
    public abstract NodeIndex getFirstNodeIndex();
    
    /**
     * Version specific call for obtaining the node structure representation of a
     * document node.  Document nodes do not exist in the storage layer.  
     * However, they do convey positional information using NodeIndex that
     * are used to determine top level nodes within the tree.
     * 
     * @return the document node containing the version specific represenation
     *         of the document indexes and nextIndex value.
     */
    public abstract Node getDocumentNode();
    
    /**
     * Obtain the metadata field number for referencing the metadata record
     * within the index.
     * 
     * @param metaNode The metadata node to resolve field number.
     * 
     * @return the metadata field number for referencing the metadata.
     */
    public abstract int getFieldNumber( MetaNode metaNode );
    
    /**
     * Version specific call to obtain a singleton ContainmentFactory.
     * 
     * @return the ContainmentFactory for this data model.
     */
    public abstract ContainmentFactory getContainmentFactory();
    
    /**
     * Version specific query state sensitive call to obtain a PrefixHandler.
     * 
     * @param queryState The current QueryState used to obtain instance specific
     *                   information related to this PrefixHandler.
     * 
     * @return the PrefixHandler for this data model.
     */
    public abstract PrefixHandler getPrefixHandler( TLXQueryState queryState )
        throws TLException;
    
    /**
     * Version specific call to obtain the configured full text index correlative.
     *
     * @param metanode The meta node to lookup the indexes correlative
     *
     * @return the full text index correlative for the data model
     */
    public abstract String getFullTextIndexCorrelative( MetaNode metanode );

    /**
     * Version specific call to derive the next index for the supplied
     * node.  Handles increments as well as field changes.
     * 
     * @param node        The node to advance to the next incremental node index.
     * @param stagedIndex The staged index node index incremented from node.
     */
    public abstract void setNextIndex( Node node, NodeIndex stagedIndex );
    
    /**
     * Provides a delegation of next index generation to the data
     * model when dealing with complete indexes.  This method increments the
     * index value for the provided Node Index in an appropriate format.
     * 
     * @param stagedIndex The staged index node index incremented as an orphan
     *                    increment.
     */
    public abstract void increment( NodeIndex stagedIndex );
}
