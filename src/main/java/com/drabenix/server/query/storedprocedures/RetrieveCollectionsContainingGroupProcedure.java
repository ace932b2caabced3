/*
 * Lists the document URI of each collection whose permissions contain a grant naming a given
 * group, each in a result element. The constructor takes a Name, and bindExternalVariables binds
 * its getName() string as $desiredGroup.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.server.names.Name;
import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveCollectionsContainingGroupProcedure
        extends StoredProcedure
{
    /**
     * The predicate keeps grants whose group equals the name; one such grant is enough for the
     * collection to match.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredGroup as string external; " +
            "for $currentCollection in collection('admin://collections') " +
            "where $currentCollection/tig:collection-descriptor/tig:permissions/tig:grant[tig:group " +
            "= $desiredGroup] " +
            "return <result>{document-uri($currentCollection)}</result>";

    final Name m_desiredGroupName;

    public RetrieveCollectionsContainingGroupProcedure(final Name desiredGroupName)
    {
        super(QUERY);
        m_desiredGroupName = desiredGroupName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        // The string is taken from the Name only at bind time, so a null Name fails here rather
        // than in the constructor.
        clientContext.bind("desiredGroup", "xs:string", m_desiredGroupName.getName());
    }
}
