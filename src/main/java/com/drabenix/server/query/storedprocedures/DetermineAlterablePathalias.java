/*
 * Builds an XQuery that finds data sources whose database or backup location equals a given path
 * alias and that hold at least one collection. The alias is turned into its admin URI form and
 * bound to the external variable the query declares.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that counts the data sources which reference the specified
 * path alias as database or backup location and which contain collections.
 */
public class DetermineAlterablePathalias extends StoredProcedure
{
    private String m_adminPathAliasString;

    public DetermineAlterablePathalias( String pathAlias )
    {
        super(QUERY);

        m_adminPathAliasString = new UnsyncStringBuffer("admin://path-aliases/")
            .append( pathAlias )
            .toString();
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        context.bind("desiredName","xs:string",m_adminPathAliasString);
    }

    /**
     * Because count runs inside the for clause on one bound data source, each match yields 1, so
     * the output is a sequence of 1s, one per match, rather than a single total.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredName as string external; " +
                "for $datasource in collection('admin://data-sources') " +
                "where ( $datasource//tig:database-location/text() = $desiredName  or " +
                "        $datasource//tig:backup-location/text() = $desiredName ) and " +
                "      ( count($datasource//tig:collection/@uri) > 0 )" +
                "return count($datasource)";
}
