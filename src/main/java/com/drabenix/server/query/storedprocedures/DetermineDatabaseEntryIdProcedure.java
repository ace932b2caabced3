package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that is used to return the EntryId of the Database object with
 * the specified name.
 */
public class DetermineDatabaseEntryIdProcedure extends StoredProcedure
{
    final String m_desiredDatabaseName;

    public DetermineDatabaseEntryIdProcedure( String desiredDatabaseName )
    {
        super(QUERY);

        m_desiredDatabaseName = desiredDatabaseName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        context.bind("desiredName","xs:string",m_desiredDatabaseName);
    }

    /**
     * Compares the name element itself rather than its text() node. Yields one result element per
     * matching database.
     */
    private static final String QUERY
        = "declare variable $desiredName as string external; " +
          "for $currentDatabase in collection('tig:///admin/database') " +
          "where $currentDatabase/tig:database-descriptor/tig:name = $desiredName " +
          "return <result>{tig:get-property( 'tig:document-unique-id', $currentDatabase ) }</result>";
}
