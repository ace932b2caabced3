package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrievePathAliasContentsByNameProcedure extends StoredProcedure
{
	private static final String QUERY =
		"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
	  + "declare variable $desiredName as string external; "
	  + "for $currentPathAlias in collection('admin://path-aliases') "
	  + "where $currentPathAlias/tig:pathalias-descriptor/tig:name/text() = $desiredName "
	  + "return $currentPathAlias";
	
	private final String m_desiredPathAliasName; 

	public RetrievePathAliasContentsByNameProcedure(String desiredName)
	{
		super (QUERY);
		m_desiredPathAliasName = desiredName;
	}

	/**
	 * Invoked by StoredProcedure.execute before the statement is created and system mode is
	 * entered.
	 */
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		queryContext.bind ("desiredName", "xs:string", m_desiredPathAliasName);
	}
	
}
