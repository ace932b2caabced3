/*
 * Finds the name of each data source whose dependent collections include a given collection URI.
 * The URI given to the constructor is bound as $collectionUri.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveDataSourceNameByCollectionIdProcedure
        extends StoredProcedure
{
    /**
     * Names come back as bare text nodes, not result elements, so output from two matches has no
     * wrapper between them.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $collectionUri as string external;" +
            "for $i in collection('tiginternal:///admin/datasource') " +
            "where $i/tig:datasource-descriptor/tig:dependent-collections/tig:collection" +
            "/@uri = $collectionUri " +
            "return $i/tig:datasource-descriptor/tig:name/text()";

    private final String m_collectionUri;

    public RetrieveDataSourceNameByCollectionIdProcedure(final String collectionUri)
    {
        super(QUERY);
        m_collectionUri = collectionUri;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("collectionUri", "xs:string", m_collectionUri);
    }
}
