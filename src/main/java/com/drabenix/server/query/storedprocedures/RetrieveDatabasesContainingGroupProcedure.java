/*
 * Finds the databases whose descriptor holds a permission grant for a given group and returns each
 * one's document URI wrapped in a result element. The group Name is kept at construction, and its
 * getName() text is bound as $desiredGroup by the inherited execute.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.server.names.Name;
import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveDatabasesContainingGroupProcedure extends StoredProcedure
{
	private static final String QUERY =
		"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
	  + "declare variable $desiredGroup as string external; "
	  + "for $currentDatabase in collection('admin://databases') "
	  + "where $currentDatabase/tig:database-descriptor/tig:permissions"
	  + "/tig:grant[tig:group = $desiredGroup] "
	  + "return <result>{document-uri($currentDatabase)}</result>";
	
	/**
	 * Holds the group to match; only its getName() text reaches the query.
	 */
	final Name m_desiredDatabaseName;
	
	public RetrieveDatabasesContainingGroupProcedure(Name desiredName)
	{
		super (QUERY);
		m_desiredDatabaseName = desiredName;
	}

	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// A null Name fails here inside execute's try block and is rethrown wrapped as
		// StoredProcedureExecutionException.
		queryContext.bind ("desiredGroup", "xs:string", m_desiredDatabaseName.getName());
	}
}
