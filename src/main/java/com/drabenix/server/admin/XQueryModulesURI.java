package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;

/**
 * This class handle the xquery://modules urls.
 *
 */
public class XQueryModulesURI
{
    protected InternalEntryId m_internalEntryId;

    /**
     * Creates a new <code>XQueryModulesURI</code> instance.
     *
     * @param url a <code>String</code> holding either xquery://modules or
     * a specified document.
     * @exception TLException if the entry id can't be created.
     */
    public XQueryModulesURI ( String url )
        throws TLException
    {
        // Starts from the "modules" collection of the admin database with no document. A URL that
        // names no document refers to the whole collection.
        m_internalEntryId = new InternalEntryId( DatabaseId.ADMIN_DATABASE,
            "modules" );
        
        int index = url.lastIndexOf( '/' );
        
        if ( index > 0 )
        {
            String documentName = url.substring( index + 1 );
            
            // An empty name from a trailing slash, or the collection name itself, leaves no
            // document set.
            if ( documentName != null && documentName.length() > 0 &&
                !documentName.equals( "modules" ) )
            {
                m_internalEntryId.setDocumentId(
                    new DocumentId( m_internalEntryId.getCollectionId(),
                            documentName ) );
            }
        }
    }

    /**
     * Return the entry id specified by the url.
     *
     * @return the processed internal entry id.
     */
    public InternalEntryId getInternalEntryId()
    {
        return m_internalEntryId;
    }

    /**
     * Check if the url is the xquery://modules{.*} format or the internal
     * url format, tig:///admin/modules.
     *
     * @param url the url to check.
     *
     * @return true if the url is the targeted xquery uri.
     */
    public static boolean isXQueryModuleURL( String url )
    {
        return url.startsWith( "xquery://modules" ) ||
               url.startsWith( "tig:///admin/modules" );
    }
}
