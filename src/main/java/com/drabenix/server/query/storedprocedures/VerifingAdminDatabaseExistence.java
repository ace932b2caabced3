/*
 * Checks whether any name returned by tig:list-databases() equals a given string. The general
 * comparison always yields a boolean, so the query returns one result element holding true, or
 * false when nothing matches.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * Stored procedure to verify the existence of a database.
 */
public class VerifingAdminDatabaseExistence extends StoredProcedure
{
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  	+ "declare variable $desiredName as string external; "
		  	+ "<result>{tig:list-databases()//tig:name=$desiredName}</result>";

	private final String m_databaseName; 
	
	
	public VerifingAdminDatabaseExistence(String databaseName)
	{
		super (QUERY);
		m_databaseName = databaseName;
	}
	
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// Called by the inherited execute before the statement is created.
		queryContext.bind ("desiredName", "xs:string", m_databaseName);
	}
	

}
