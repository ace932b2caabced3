/*
 * Fetches the whole adapter descriptor documents whose name equals a given string, bound as
 * $desiredName. execute does not pass the caller's output sequence straight through: it wraps it
 * in an AdapterIdToNameConversionOutputSequence and hands the wrapper to the base execute, so all
 * query output reaches the caller through that wrapper.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.error.TLException;
import com.drabenix.server.adapter.AdapterIdToNameConversionOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.StandaloneQueryContext;

public class RetrieveAdapterContentsByNameProcedure
        extends StoredProcedure
{
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external; " +
            "for $adapter in collection('admin://adapters') " +
            "where $adapter/tig:adapter-descriptor/tig:name/text() = $desiredName " +
            "return $adapter";

    private final String m_desiredAdapterName;

    public RetrieveAdapterContentsByNameProcedure(final String desiredAdapterName)
    {
        super(QUERY);
        m_desiredAdapterName = desiredAdapterName;
    }

    public void execute(final QueryRuntime queryRuntime,
                        final OutputSequence result)
            throws TLException
    {
        // A new wrapper is created on each call, so no wrapper state carries over from one
        // execution to the next.
        super.execute(queryRuntime, new AdapterIdToNameConversionOutputSequence(result));
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredAdapterName);
    }
}
