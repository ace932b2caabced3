package com.drabenix.server.query.storedprocedures;

/**
 * This class is responsible for returning the maximum "internal id" that was assigned to
 * a User object in the system.
 */
public class DetermineCurrentMaximumUserInternalIdProcedure extends StoredProcedure
{
    public DetermineCurrentMaximumUserInternalIdProcedure()
    {
        super(QUERY);
    }

    /**
     * Takes no parameters; the query declares no external variables.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "let $users := collection('admin://users') " +
          "return max($users/tig:user-descriptor/@internal-id)";
}
