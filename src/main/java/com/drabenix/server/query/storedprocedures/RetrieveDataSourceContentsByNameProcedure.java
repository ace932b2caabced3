/*
 * Returns whole data source descriptor documents whose name equals a given string. The constructor
 * stores the name, and bindExternalVariables supplies it as $desiredName.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveDataSourceContentsByNameProcedure
        extends StoredProcedure
{
    /**
     * Several descriptors with the same name are all returned; if none has it, nothing is.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external;" +
            "for $currentDataSource in collection('admin://data-sources') " +
            "where $currentDataSource/tig:datasource-descriptor/tig:name/text() = $desiredName " +
            "return $currentDataSource";

    private final String m_desiredDataSourceName;

    public RetrieveDataSourceContentsByNameProcedure(final String desiredDataSourceName)
    {
        super(QUERY);
        m_desiredDataSourceName = desiredDataSourceName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredDataSourceName);
    }
}
