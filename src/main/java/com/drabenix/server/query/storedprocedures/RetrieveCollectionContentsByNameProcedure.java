/*
 * Returns whole collection descriptor documents whose name equals a given string. The constructor
 * keeps the name, and bindExternalVariables binds it as $desiredName.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveCollectionContentsByNameProcedure
        extends StoredProcedure
{
    /**
     * The descriptor documents are returned as they are, not wrapped in result elements, so
     * callers receive their full content.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external;" +
            "for $currentCollection in collection('admin://collections') " +
            "where $currentCollection/tig:collection-descriptor/tig:name/text() = $desiredName " +
            "return $currentCollection";

    private final String m_desiredCollectionName;

    public RetrieveCollectionContentsByNameProcedure(final String desiredCollectionName)
    {
        super(QUERY);
        m_desiredCollectionName = desiredCollectionName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredCollectionName);
    }
}
