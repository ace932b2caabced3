/*
 * Replays the addition of a new node definition to a collection's node metadata. execute looks up
 * the collection from the entry's collection id, adds a meta node built from the header's name,
 * node type, basic type, parent node number, depth and content type, then saves the collection
 * with the query runtime.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.replication.redo.header.DynamicNodeAllocationRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class DynamicNodeAllocationRedoLogProcessor extends AbstractRedoLogProcessor
{
	public DynamicNodeAllocationRedoLogProcessor( String a_logEntryId,
												  DynamicNodeAllocationRedoHeader a_redoHeader )
	{
		super( a_logEntryId, a_redoHeader );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		Collection l_collection =
				CollectionInstanceFactory.getCollection( getInternalEntryId().getCollectionId() );

		DynamicNodeAllocationRedoHeader l_header = (DynamicNodeAllocationRedoHeader) m_logEntryHeader;
		MetaNodeList l_nodeList = new MetaNodeList( l_collection.getNodeDefinitionList() );
		l_nodeList.addNewMetaNode( a_qri,
								   l_header.getName(),
								   l_header.getNodeType(),
								   l_header.getBasicType(),
								   l_header.getParentNodeNumber(),
								   l_header.getDepth(),
								   l_header.getContentType() );

		// Runs after the add; failures from either call propagate unwrapped because this method
		// has no catch.
		l_collection.save( a_qri );
	}
}
