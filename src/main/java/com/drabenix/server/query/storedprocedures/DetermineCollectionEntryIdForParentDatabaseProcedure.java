package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class is used to retrieve the EntryId of all Collection objects in the system
 * associated with a given parent-database Database object. Each result is wrapped in
 * a <code>result</code> element.
 */
public class DetermineCollectionEntryIdForParentDatabaseProcedure extends StoredProcedure
{
    /**
     * Final, so the bound database name cannot change after construction.
     */
    final String m_desiredDatabaseName;

    public DetermineCollectionEntryIdForParentDatabaseProcedure( String desiredDatabaseName )
    {
        super(QUERY);

        m_desiredDatabaseName = desiredDatabaseName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        // Matched against the descriptor's parent-database attribute, not a child element.
        context.bind("desiredDatabase","xs:string",m_desiredDatabaseName);
    }

    /**
     * Yields one result element per collection under the database, and an empty sequence when it
     * has none.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredDatabase as string external; "+
          "for $currentCollection in collection('tig:///admin/collection') " +
          "where $currentCollection/tig:collection-descriptor/@parent-database = $desiredDatabase " +
          "return <result>{tig:get-property( 'tig:document-unique-id', $currentCollection)}</result>";
}
