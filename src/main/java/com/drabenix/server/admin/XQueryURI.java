package com.drabenix.server.admin;

import com.drabenix.error.server.IdCreationException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DatabaseId;

/**
 * This class maps an xquery uri to an entry id in the "server" collection of
 * the admin database, using the last part of the uri as the document name.
 * 
 */
public class XQueryURI
{
    private final String m_urlString;
    private InternalEntryId m_internalEntryId;

    public XQueryURI( String urlString )
        throws IdCreationException
    {
        m_urlString = urlString;
        
        setInternalEntryId();
    }

    /**
     * Return the entry id specified by the url.
     *
     * @return the internal entry id.
     */
    public InternalEntryId getInternalEntryId()
    {
        return m_internalEntryId;
    }

    /**
     * Sets the internalIdEntry attribute of the XQueryURI object
     */
    private void setInternalEntryId()
        throws IdCreationException
    {
        // With no slash, the index is -1 and the whole string becomes the document name.
        int lastSlashIndex = m_urlString.lastIndexOf('/');

        // the last part of the url is the document name
        String documentName = m_urlString.substring(lastSlashIndex + 1);
        m_internalEntryId = new InternalEntryId(DatabaseId.ADMIN_DATABASE,
                                                "server", 
                                                documentName);
    }
}
