/*
 * Builds an XQuery that looks up a collection by both its parent database and its name, returning
 * each matching collection's unique id inside a result element. The two strings given to the
 * constructor are bound to the two external variables the query declares.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class is used to retrieve the EntryId of a Collection object in the
 * system associated with a given parent-database Database object and the Collection's name.
 */
public class DetermineCollectionEntryIdProcedure extends StoredProcedure
{
    private final String m_parentDatabaseName;
    private final String m_desiredCollectionName;

    public DetermineCollectionEntryIdProcedure( String parentDatabaseName, String desiredCollectionName )
    {
        super(QUERY);

        m_parentDatabaseName = parentDatabaseName;
        m_desiredCollectionName = desiredCollectionName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        // Both declared external variables must be bound, and the names here must match the
        // declarations in the query text.
        context.bind("desiredDatabase","xs:string",m_parentDatabaseName);
        context.bind("desiredName"    ,"xs:string",m_desiredCollectionName);
    }

    /**
     * Both conditions must hold, so a same-named collection under another database is not
     * returned; no match yields an empty result, and duplicate matches yield several result
     * elements.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredDatabase as string external; "+
          "declare variable $desiredName as string external; "+
          "for $currentCollection in collection('tig:///admin/collection') " +
          "where $currentCollection/tig:collection-descriptor/@parent-database = $desiredDatabase and " +
          "      $currentCollection/tig:collection-descriptor/tig:name/text() = $desiredName " +
          "return <result>{tig:get-property( 'tig:document-unique-id', $currentCollection)}</result>";
}
