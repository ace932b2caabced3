/*
 * Fetches the admin database descriptor documents whose name text equals a given string and
 * returns each match whole. The name is stored at construction and bound as $desiredName when the
 * inherited execute runs the query in system mode.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * Get the content of a database document inside the admin database 
 * for a particular database name.
 */
public class RetrieveDatabaseContentsByNameProcedure extends StoredProcedure
{
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  + "declare variable $desiredName as string external;"
		  + "for $currentDatabase in collection('admin://databases') "
		  + "where $currentDatabase/tig:database-descriptor/tig:name/text() = $desiredName "
		  + "return $currentDatabase";
	
	private final String m_desiredDatabaseName; 
	
	public RetrieveDatabaseContentsByNameProcedure(String desiredName)
	{
		super (QUERY);
		m_desiredDatabaseName = desiredName;
	}

	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// Called by the inherited execute before the statement is built, so the name must be set
		// by then.
		queryContext.bind ("desiredName", "xs:string", m_desiredDatabaseName);
	}
}
