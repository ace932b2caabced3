/*
 * Returns the name of each collection descriptor whose parent-database attribute is not 'admin',
 * each wrapped in a result element.
 */
package com.drabenix.server.query.storedprocedures;

public class GetAllUserCollectionNames
        extends StoredProcedure
{
    /**
     * != is a general comparison, so a descriptor with no parent-database attribute is skipped; //
     * and *:name search at any depth and in any namespace.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig';  " +
            "for $i in collection('tig:///admin/collection')  " +
            "where $i//@parent-database != 'admin'  " +
            "return <result>{data($i//*:name)}</result>";

    public GetAllUserCollectionNames()
    {
        super(QUERY);
    }
}
