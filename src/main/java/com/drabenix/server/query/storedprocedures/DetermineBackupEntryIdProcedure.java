package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

/**
 * This class represents an XQuery that is used to return the EntryId of the Backup
 * object with the specified name. The result is wrapped in a <code>result</code> element.
 */
public class DetermineBackupEntryIdProcedure extends StoredProcedure
{
    private final String m_backupName;

    public DetermineBackupEntryIdProcedure( String backupName )
    {
        super(QUERY);

        m_backupName = backupName;
    }

    protected void bindExternalVariables( StandaloneQueryContext context )
    {
        // "desiredName" must match the external variable declared in QUERY.
        context.bind("desiredName","xs:string",m_backupName);
    }

    /**
     * Yields one result element per backup whose descriptor name text equals the bound value, and
     * none when nothing matches.
     */
    private static final String QUERY
        = "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
          "declare variable $desiredName as string external; " +
          "for $currentBackup in collection('tig:///admin/backup') " +
          "where $currentBackup/tig:backup-descriptor/tig:name/text() = $desiredName " +
          "return <result>{tig:get-property( 'tig:document-unique-id', $currentBackup)}</result>";
}
