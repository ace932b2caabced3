/*
 * Looks up a group descriptor by name in the admin groups collection and returns its document
 * unique id inside a result element. bindExternalVariables binds the name given to the constructor
 * as $desiredName, the variable the query declares.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DetermineGroupEntryIdProcedure
        extends StoredProcedure
{
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external; " +
            "for $group in collection('admin://groups') " +
            "where $group/tig:group-descriptor/tig:name/text() = $desiredName " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $group)}</result>";

    private final String m_desiredGroupName;

    public DetermineGroupEntryIdProcedure(final String desiredGroupName)
    {
        super(QUERY);
        m_desiredGroupName = desiredGroupName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        // The bind name must equal the external declaration in QUERY without the $ sign; a name
        // with no matching group gives an empty result, not an error.
        clientContext.bind("desiredName", "xs:string", m_desiredGroupName);
    }
}
