/*
 * Finds users whose group-membership lists a given group and returns each user's document URI in a
 * result element. The group Name is stored at construction, and its getName() text is bound as
 * $desiredGroup by the inherited execute.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.server.names.Name;
import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveUsersContainingGroupProcedure extends StoredProcedure
{
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  + "declare variable $desiredGroup as string external; "
		  + "for $currentUser in collection('admin://users') "
		  + "where $currentUser/tig:user-descriptor/tig:group-membership/tig:group/text() = $desiredGroup "
		  + "return <result>{document-uri($currentUser)}</result>";
	
	final Name m_desiredGroupName;
	
	public RetrieveUsersContainingGroupProcedure(Name desiredName)
	{
		super (QUERY);
		m_desiredGroupName = desiredName;
	}
	
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// Only the Name's string form reaches the query; a null Name fails here and is wrapped by
		// execute.
		queryContext.bind ("desiredGroup", "xs:string", m_desiredGroupName.getName());
	}

}
