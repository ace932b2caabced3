/*
 * Hands geospatial index replication to the collection's data source: execute finds the data
 * source associated with the entry's collection, gets that collection's data source object by the
 * same id, and passes this processor to its onReplication.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader;
import com.drabenix.xquery.QueryRuntime;

public class GeoSpatialIndexRedoLogProcessor extends AbstractRedoLogProcessor
{
	public GeoSpatialIndexRedoLogProcessor( String a_logEntryId,
											AbstractRedoLogEntryHeader a_header )
	{
		super( a_logEntryId, a_header );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		CollectionId l_collectionId = (CollectionId) getInternalEntryId().getCollectionId();
		Server.getDatasourceAssociatedWithCollection( a_qri,
													  l_collectionId )
			  .getCollectionDatSourceFromGivenId( l_collectionId ).onReplication( this );
	}
}
