/*
 * Returns every collection descriptor wrapped in a collection-metadata element whose collectionID
 * attribute holds the descriptor's document URI and whose parentDB attribute holds its parent
 * database. No external variables are declared, so there is nothing to bind.
 */
package com.drabenix.server.query.storedprocedures;

public class RetrieveCollectionWithMetaDataProcedure
        extends StoredProcedure
{
    /**
     * The descriptor itself is placed whole as the child of the wrapper.
     */
    private static final String QUERY_STRING =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "for $currentCollection in collection('tig:///admin/collection') " +
            "return    " +
            "<collection-metadata collectionID=\"{document-uri($currentCollection)}\" " +
            "parentDB=\"{$currentCollection/tig:collection-descriptor/@parent-database}\">   " +
            "{$currentCollection}" +
            "</collection-metadata>";

    public RetrieveCollectionWithMetaDataProcedure()
    {
        super(QUERY_STRING);
    }
}
