/*
 * Builds an XQuery that returns, inside a result element, the unique id of each data source whose
 * descriptor name equals the string given to the constructor.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that returns the Datasource-object entry-id of a definition with the
 * specified name.
 */
public class DetermineDataSourceEntryIdProcedure extends StoredProcedure
{
    private final String m_desiredDataSourceName;

    public DetermineDataSourceEntryIdProcedure( String parentDatabaseName )
    {
        super(QUERY);

        m_desiredDataSourceName = parentDatabaseName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        // The stored string is bound as desiredName and compared with tig:name text; several equal
        // names yield several results, and no match yields an empty sequence.
        context.bind("desiredName","xs:string",m_desiredDataSourceName);
    }

    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredName as string external; " +
          "for $datasource in collection('admin://data-sources') " +
          "where $datasource/tig:datasource-descriptor/tig:name/text() = $desiredName " +
          "return <result>{tig:get-property( 'tig:document-unique-id', $datasource) }</result>";
}
