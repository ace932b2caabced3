package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * Get the id and default database of users inside the admin database 
 * for a particular database name.
 */
public class RetrieveUsersContainingDefaultDatabaseProcedure extends StoredProcedure
{
	/*
	 * For a given database name return users that has this database declared as default.
	 */
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  + "declare variable $desiredDatabase as string external; "
		  + "for $currentUser in collection('tig:///admin/user') "
		  + "where $currentUser/tig:user-descriptor/tig:default-database/text() = $desiredDatabase "
		  + "return <result>{tig:get-property( 'tig:document-unique-id', $currentUser)}</result>";
	
	private String m_desiredExternalUri;
	
	public RetrieveUsersContainingDefaultDatabaseProcedure(String databaseName)
	{
		super (QUERY);
		m_desiredExternalUri = (new StringBuffer ("tig:///")).append (databaseName).toString ();
	}
	
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		queryContext.bind ("desiredDatabase", "xs:string", m_desiredExternalUri);
	}

}
