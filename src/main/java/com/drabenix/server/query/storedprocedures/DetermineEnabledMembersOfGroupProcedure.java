/*
 * Lists users who belong to a named group and are not locked by an administrator, returning each
 * user's document unique id in a result element. The constructor passes the fixed query to the
 * base class and keeps the group name, which bindExternalVariables binds as $desiredGroup.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DetermineEnabledMembersOfGroupProcedure
        extends StoredProcedure
{
    /**
     * A user with no locked-by-administrator attribute yields an empty sequence there, and
     * comparing an empty sequence is false, so such a user is left out.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredGroup as string external; " +
            "for $user in collection('admin://users') " +
            "where $user/tig:user-descriptor/tig:group-membership/tig:group/text() = $desiredGroup " +
            "and $user/tig:user-descriptor/@locked-by-administrator = false() " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $user)}</result>";

    private final String m_desiredGroupName;

    public DetermineEnabledMembersOfGroupProcedure(final String desiredGroupName)
    {
        super(QUERY);
        m_desiredGroupName = desiredGroupName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredGroup", "xs:string", m_desiredGroupName);
    }
}
