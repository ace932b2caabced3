/*
 * Exposes server sessions as admin documents through ListSessionsProvider. The listing covers all
 * sessions under SESSIONS_URI. A single document is built for the session id taken from the URL's
 * document name and is addressed as SESSIONS_URI, a slash, then that id.
 */
package com.drabenix.server.admin;

import com.drabenix.server.common.SessionId;
import com.drabenix.server.session.ListSessionsProvider;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;

public class SessionAdminFunctions implements AdminFunctions
{
    public Queriable getDocument ( QueryRuntime runtime,
                                   AdminURL url ) 
        throws AdminOperationException
    {
        try
        {
            // The document name is used as the session id as it stands; for example, "42" gives
            // the URI SESSIONS_URI + "/42".
            String sessionId = url.getDocumentName();
            
            UnsyncStringBuffer URI = new UnsyncStringBuffer();
            
            URI.append( SESSIONS_URI );
            URI.append( '/' );
            URI.append( sessionId );
            
            return new GenericQueriable( URI,
                                         new ListSessionsProvider( new SessionId(sessionId)) );
        }
        catch (Exception e )
        {
            // Any failure, including building the SessionId, is wrapped with its cause.
            throw new AdminOperationException( "Unable to generate session information",e );
        }
    }
    
    public Queriable listDocuments( QueryRuntime runtime) 
        throws AdminOperationException
    {
        try
        {
            return new GenericQueriable( AdminFunctions.SESSIONS_URI,
                                         new ListSessionsProvider() );
        }
        catch (Exception e )
        {
            // Wraps any failure from building the provider or queriable, keeping the cause.
            throw new AdminOperationException( "Unable to generate list of sessions",e );
        }
    }
}
