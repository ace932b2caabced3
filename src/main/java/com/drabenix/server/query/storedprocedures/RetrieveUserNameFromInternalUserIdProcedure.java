/*
 * Looks up users from tig:list-users() whose internal-id attribute, at any depth, equals a given
 * id. For each match, it returns the data of the login element inside a result element.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveUserNameFromInternalUserIdProcedure extends StoredProcedure
{
	private static final String QUERY =
		"declare variable $desiredInternalUserId as integer external; "
	  + "for $currentUser in tig:list-users() "
	  + "where $currentUser//@internal-id = $desiredInternalUserId "
	  + "return <result>{ data($currentUser//tig:login)}</result>";

	/**
	 * The id is kept as text and declared as xs:integer only when it is bound.
	 */
	private String m_designedInternalUserId;
	
	public RetrieveUserNameFromInternalUserIdProcedure(String desiredUserNameId)
	{
		super (QUERY);
		m_designedInternalUserId = desiredUserNameId;
	}
	
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// Called by the inherited execute before the statement is built.
		queryContext.bind ("desiredInternalUserId", "xs:integer", m_designedInternalUserId);
	}

}
