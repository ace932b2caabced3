package com.drabenix.server.query.storedprocedures;

public class RetrieveDatabasesWithMetaDataProcedure extends StoredProcedure
{
	/**
	 * Wraps each database document in database-metadata, with its document URI as the databaseID
	 * attribute.
	 */
	private static final String QUERY_STRING =
		"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
			+ "for $currentDatabase in collection('tig:///admin/database') return " 
			+ "   <database-metadata databaseID=\"{document-uri($currentDatabase)}\">"
			+ "   {$currentDatabase}</database-metadata>"; 
	
	public RetrieveDatabasesWithMetaDataProcedure()
	{
		super (QUERY_STRING);
	}
}
