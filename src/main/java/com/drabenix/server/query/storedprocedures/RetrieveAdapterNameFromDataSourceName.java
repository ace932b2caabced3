/*
 * Finds the name of each adapter whose descriptor lists a data source with a given name, returning
 * it in a result element. The data source name passed to the constructor is bound as
 * $desiredDataSource.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveAdapterNameFromDataSourceName
        extends StoredProcedure
{
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredDataSource as string external; " +
            "for $currentAdapter in collection('tig:///admin/adapters') " +
            "where $currentAdapter/tig:adapter-descriptor/tig:data-sources/tig:descriptor/@name = " +
            "$desiredDataSource " +
            "return <result>{data($currentAdapter/tig:adapter-descriptor/tig:name)}</result>";

    final String m_desiredDataSourceName;

    public RetrieveAdapterNameFromDataSourceName(final String desiredDataSourceName)
    {
        super(QUERY);
        m_desiredDataSourceName = desiredDataSourceName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredDataSource", "xs:string", m_desiredDataSourceName);
    }
}
