package com.drabenix.server.query.storedprocedures;

import com.drabenix.error.TLException;
import com.drabenix.server.user.UserDefaultDatabaseInternalToExternalIdConversionOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * Get the content of a user document inside the admin database 
 * for a particular user name.
 */
public class RetrieveUserContentsByNameProcedure extends StoredProcedure
{
	private static final String QUERY =
			"declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; "
		  + "declare variable $desiredName as string external; "
		  + "for $currentUser in collection('admin://users') "
		  + "where $currentUser/tig:user-descriptor/tig:login/text() = $desiredName "
		  + "return $currentUser";
	
	private final String m_desiredUserLoginName; 
	
	public RetrieveUserContentsByNameProcedure(String desiredLoginName)
	{
		super (QUERY);
		m_desiredUserLoginName = desiredLoginName;
	}

	/**
	 * The base provide calls execute, so this override also applies when the procedure is used as
	 * an OutputSequenceProvider.
	 */
	public void execute (QueryRuntime queryRuntime, OutputSequence output) throws TLException
	{
		super.execute (queryRuntime, new UserDefaultDatabaseInternalToExternalIdConversionOutputSequence (output));
	}
	
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// Runs inside the inherited execute after the output has already been wrapped.
		queryContext.bind ("desiredName", "xs:string", m_desiredUserLoginName);
	}
}
