/*
 * Returns the uri attribute found anywhere under each data source descriptor, as attribute nodes
 * rather than result elements.
 */
package com.drabenix.server.query.storedprocedures;

public class OnDatabaseNameNotFoundExceptionProcedure
        extends StoredProcedure
{
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "for $datasource in collection('tig:///admin/datasource') " +
            "return $datasource//@uri";

    public OnDatabaseNameNotFoundExceptionProcedure()
    {
        super(QUERY);
    }
}
