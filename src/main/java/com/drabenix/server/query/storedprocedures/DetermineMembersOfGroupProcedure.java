/*
 * Lists every user whose group membership includes a given group name, locked or not, returning
 * each user's document unique id in a result element. The group name from the constructor is bound
 * as the query's $desiredGroup variable.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DetermineMembersOfGroupProcedure
        extends StoredProcedure
{
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredGroup as string external; " +
            "for $user in collection('admin://users') " +
            "where $user/tig:user-descriptor/tig:group-membership/tig:group/text() = $desiredGroup " +
            "return <result>{ tig:get-property( 'tig:document-unique-id', $user)}</result>";

    private final String m_desiredGroupName;

    public DetermineMembersOfGroupProcedure(final String desiredGroupName)
    {
        super(QUERY);
        m_desiredGroupName = desiredGroupName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        // A user listed under several groups matches when any one of them equals the name, because
        // = compares whole sequences.
        clientContext.bind("desiredGroup", "xs:string", m_desiredGroupName);
    }
}
