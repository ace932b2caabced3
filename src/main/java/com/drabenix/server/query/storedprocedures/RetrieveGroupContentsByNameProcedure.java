package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveGroupContentsByNameProcedure extends StoredProcedure
{
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  + "declare variable $desiredName as string external; "
		  + "for $currentGroup in collection('admin://groups') "
		  + "where $currentGroup/tig:group-descriptor/tig:name/text() = $desiredName "
		  + "return $currentGroup";
	
	private final String m_desiredGroupName; 
	
	public RetrieveGroupContentsByNameProcedure(String desiredName)
	{
		super (QUERY);
		m_desiredGroupName = desiredName;
	}

	/**
	 * Invoked by StoredProcedure.execute before the statement is created.
	 */
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		queryContext.bind ("desiredName", "xs:string", m_desiredGroupName);
	}
	
}
