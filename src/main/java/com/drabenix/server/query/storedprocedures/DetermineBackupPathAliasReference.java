package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that is used to return the path alias string of the Backup
 * object with the specified path alias.
 */
public class DetermineBackupPathAliasReference extends StoredProcedure
{
    private String m_pathaliasName;

    public DetermineBackupPathAliasReference( String pathaliasName )
    {
        super(QUERY);

        m_pathaliasName = pathaliasName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        context.bind("desiredName","xs:string",m_pathaliasName);
    }

    /**
     * The match uses any tig:path-alias descendant of the backup. The returned text comes from the
     * descriptor's own path-alias.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredName as string external; " +
          "for $backup in collection('tig:///admin/backup') " +
          "where $backup//tig:path-alias/text() = $desiredName " +
          "return $backup/tig:backup-descriptor/tig:path-alias/text()";
}
