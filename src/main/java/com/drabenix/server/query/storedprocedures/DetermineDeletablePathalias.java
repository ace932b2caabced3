/*
 * Builds an XQuery that lists the names of data sources whose database or backup location equals a
 * given path alias in admin URI form. Unlike the query in DetermineAlterablePathalias, it applies
 * no collection check, so any data source that references the alias is reported.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that returns the names of the data sources which reference
 * the specified path alias as database or backup location.
 */
public class DetermineDeletablePathalias extends StoredProcedure
{
    private String m_adminPathAliasString;

    public DetermineDeletablePathalias( String pathAlias )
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
     * An empty result means no data source references the alias as either location.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredName as string external; " +
                "for $datasource in collection('admin://data-sources') " +
                "where $datasource//tig:database-location/text() = $desiredName  or " +
                "      $datasource//tig:backup-location/text() = $desiredName " +
                "return $datasource//tig:datasource-descriptor/tig:name/text()";
}
