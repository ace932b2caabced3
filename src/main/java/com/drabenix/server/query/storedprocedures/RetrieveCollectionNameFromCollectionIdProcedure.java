/*
 * Looks up a collection's name from its parent database name and the document URI passed as its
 * id, returning the name inside a result element. Both values are taken at construction and bound
 * as $desiredDatabase and $desiredCollectionUri.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveCollectionNameFromCollectionIdProcedure
        extends StoredProcedure
{
    /**
     * Both conditions must hold: the right URI under another database, or the right database with
     * another URI, gives no result.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredDatabase as string external; " +
            "declare variable $desiredCollectionUri as string external; " +
            "for $currentCollection in collection('tig:///admin/collection') " +
            "where $currentCollection/tig:collection-descriptor" +
            "/@parent-database = $desiredDatabase " +
            "and document-uri($currentCollection)= $desiredCollectionUri " +
            "return <result>{data($currentCollection/tig:collection-descriptor/tig:name)}</result>";

    final String m_desiredDatabaseName;

    final String m_desiredCollectionUri;

    public RetrieveCollectionNameFromCollectionIdProcedure(final String desiredDatabaseName,
                                                           final String desiredCollectionUri)
    {
        super(QUERY);
        m_desiredDatabaseName = desiredDatabaseName;
        m_desiredCollectionUri = desiredCollectionUri;
    }

    /**
     * Each bind name must equal one external declaration in QUERY without the $ sign.
     */
    protected void bindExternalVariables(final StandaloneQueryContext context)
    {
        context.bind("desiredDatabase", "xs:string", m_desiredDatabaseName);
        context.bind("desiredCollectionUri", "xs:string", m_desiredCollectionUri);
    }
}
