package com.drabenix.server.query.storedprocedures;

public class RetrieveDatabaseNames extends StoredProcedure
{
	/**
	 * Returns the name element of every database descriptor, with no filter and no external
	 * variables.
	 */
	private static final String QUERY_STRING =
		"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
	  + "for $currentDatabase in collection('tig:///admin/database') "
	  + "return $currentDatabase/tig:database-descriptor/tig:name";
	
	public RetrieveDatabaseNames()
	{
		super (QUERY_STRING);
	}
}
