package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that is used to return the EntryId of the Adapter object with the specified
 * name. The result is wrapped in a <code>result</code> element.
 */
public class DetermineAdapterEntryIdProcedure extends StoredProcedure
{
    private final String m_desiredAdapterName;

    public DetermineAdapterEntryIdProcedure( String adapterName )
    {
        super(QUERY);

        m_desiredAdapterName = adapterName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        // "desiredName" must match the external variable declared in QUERY.
        context.bind("desiredName","xs:string",m_desiredAdapterName);
    }

    /**
     * Yields one result element per adapter whose name text equals the bound value. There is none
     * when nothing matches, and several when names repeat.
     */
    private static final String QUERY
            = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
              "declare variable $desiredName as string external; " +
              "for $adapter in collection('admin://adapters') " +
              "where $adapter/tig:adapter-descriptor/tig:name/text() = $desiredName " +
               "return <result>{tig:get-property( 'tig:document-unique-id', $adapter)}</result>";

}
