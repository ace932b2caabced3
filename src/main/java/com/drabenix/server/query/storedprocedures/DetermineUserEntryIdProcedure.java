/*
 * Maps a user login name to the document unique id of the matching user descriptor, emitted inside
 * a result element. The login given to the constructor is bound as the query's $desiredName.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DetermineUserEntryIdProcedure
        extends StoredProcedure
{
    /**
     * The match is on the text of the login element only, so a value that exists elsewhere in the
     * descriptor finds nothing.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external; " +
            "for $user in collection('admin://users') " +
            "where $user/tig:user-descriptor/tig:login/text() = $desiredName " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $user)}</result>";

    private final String m_desiredUserLoginName;

    public DetermineUserEntryIdProcedure(final String desiredUserLoginName)
    {
        super(QUERY);
        m_desiredUserLoginName = desiredUserLoginName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredUserLoginName);
    }
}
