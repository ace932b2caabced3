/*
 * Finds path alias descriptors whose name equals a given string and returns each one's document
 * unique id in a result element. The constructor stores the name, and bindExternalVariables
 * supplies it as $desiredName.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DeterminePathAliasEntryIdProcedure
        extends StoredProcedure
{
    /**
     * If several aliases share the name, one result element is produced for each; if none has it,
     * the result is empty.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external; " +
            "for $currentPathAlias in collection('admin://path-aliases') " +
            "where $currentPathAlias/tig:pathalias-descriptor/tig:name/text() = $desiredName " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $currentPathAlias)}</result>";

    private final String m_desiredPathAliasName;

    public DeterminePathAliasEntryIdProcedure(final String desiredPathAliasName)
    {
        super(QUERY);
        m_desiredPathAliasName = desiredPathAliasName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredPathAliasName);
    }
}
