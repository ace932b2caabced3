/*
 * Finds word list entries by name and returns each one's document unique id in a result element.
 * bindExternalVariables supplies the constructor's name as $desiredName.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

public class DetermineWordListEntryIdProcedure
        extends StoredProcedure
{
    /**
     * Unlike the user and group lookups, this one reads the word list collection and matches under
     * a tig:word-index root element, so a document with another root element never matches.
     */
    private static final String QUERY =
            "declare namespace tig='http://www.rainingdata.com/TigerLogic/namespaces/tig'; " +
            "declare variable $desiredName as string external; " +
            "for $currentWordList in collection('tig:///admin/wordlist') " +
            "where $currentWordList/tig:word-index/tig:name/text() = $desiredName " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $currentWordList)}</result>";

    private final String m_desiredWordListName;

    public DetermineWordListEntryIdProcedure(final String desiredWordListName)
    {
        super(QUERY);
        m_desiredWordListName = desiredWordListName;
    }

    protected void bindExternalVariables(final StandaloneQueryContext clientContext)
    {
        clientContext.bind("desiredName", "xs:string", m_desiredWordListName);
    }
}
