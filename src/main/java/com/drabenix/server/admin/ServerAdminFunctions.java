package com.drabenix.server.admin;

import com.drabenix.server.ServerProvider;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;

/**
 * This class defines the admin functions for the servers
 *
 */
public class ServerAdminFunctions implements AdminFunctions
{
    /** 
     * this method will call listDocuments for the server collection
     */
    public Queriable getDocument ( QueryRuntime runtime,
                                   AdminURL url ) 
        throws AdminOperationException
    {
        // The URL is not used past this check. Every request returns the whole server collection.
        assert url != null;
        
        return listDocuments( runtime );
    }
    
    public Queriable listDocuments ( QueryRuntime runtime ) 
        throws AdminOperationException
    {
        return new GenericQueriable( AdminFunctions.SERVER_CONFIG_URI,
                                     new ServerProvider() );
    }
}
