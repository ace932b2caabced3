package com.drabenix.server.admin;

import com.drabenix.server.names.CollectionName;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to handle the admin URLs like tig:///admin/xxx to xxx://xxx.
 * Currently, the only supported url is the tig:///admin/{X}, where X is supported
 * admin documents like AdapterConfig.
 * 
 */
public class TigAdminURL
{
    private static final String TIGADMIN_URL = "tig:///admin/";

    /**
     * Currently supported adminURLs. XXX/XXXX://xxx are all admin url.
     */
    private static final Map M_ADMIN_URLS = new HashMap();

    /**
     * Maps the first path part after the prefix to its standard admin URL. Keys are collection
     * names plus "server", "session" and "transaction".
     */
    static
    {
        M_ADMIN_URLS.put( CollectionName.ADAPTER_COLLECTION.getName(),
            "admin://adapters" );
        M_ADMIN_URLS.put( CollectionName.DATABASE_COLLECTION.getName(),
            "admin://databases" );
        M_ADMIN_URLS.put( CollectionName.COLLECTION_COLLECTION.getName(),
            "admin://collections" );
        M_ADMIN_URLS.put( CollectionName.USER_COLLECTION.getName(),
            "admin://users" );
        M_ADMIN_URLS.put( CollectionName.GROUP_COLLECTION.getName(),
            "admin://groups" );
        M_ADMIN_URLS.put( CollectionName.DATASOURCE_COLLECTION.getName(),
            "admin://data-sources" );
        M_ADMIN_URLS.put( CollectionName.PATHALIAS_COLLECTION.getName(),
            "admin://path-aliases" );
        M_ADMIN_URLS.put( "server", "admin://server-configuration" );
        M_ADMIN_URLS.put( "session", "admin://sessions" );
        M_ADMIN_URLS.put( "transaction", "admin://transactions" );
    }
 
    private final String m_urlString;
    private boolean m_endwithSlash;
    private String m_adminURL;

    public TigAdminURL( String urlString )
    {
        m_urlString = urlString;
        m_endwithSlash = false;
        m_adminURL = null;
    }

    /**
     * Check if the URL is a tig admin url.
     *
     * @return true if it is, otherwise, false.
     */
    public boolean isAdminURL()
    {
        boolean hasPrefix = m_urlString.startsWith( TIGADMIN_URL );
        
        // setAdminURL runs only when the prefix matches, because of short-circuit evaluation.
        return hasPrefix && setAdminURL();
    }
    
    public String getAdminURL()
    {
        return m_adminURL;
    }
    
    /**
     * Check if the URL is a tig admin url. If it is, change it to standard 
     * admin url, xxxx://xxxx.
     *
     * @return true if an admin url was found, otherwise, false.
     */
    private boolean setAdminURL()
    {
        String subUrl = m_urlString.substring( TIGADMIN_URL.length() );
        
        int index = subUrl.indexOf( '/' );
        
        String key = null;
        boolean endwithSlash = false;
        // Only the first slash splits the string, so "a/b/c" looks up the key "a". A slash at
        // position 0 leaves the key null, and the URL is not an admin URL.
        if ( index > 0 )
        {
            key = subUrl.substring( 0, index );
            endwithSlash = true;
        }
        else if ( index < 0 )
        {
            key = subUrl;
        }
        
        if ( key != null && M_ADMIN_URLS.containsKey( key ) )
        {
            m_adminURL = M_ADMIN_URLS.get( key ).toString();
                
            if ( m_adminURL != null && endwithSlash )
            {
                // Appends the tail starting at the slash itself, so a trailing "/" alone is kept
                // as well.
                m_adminURL += subUrl.substring( index );
            }
        }

        return m_adminURL != null;
    }
}
