package com.drabenix.server.database.concurrent;

import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.workunit.UtilXid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.Xid;

/**
 * Singleton table of Xids keyed by session id plus request id, so each request in a session gets
 * its own Xid.
 */
public class SessionXidLock
{
    private Map m_sessionIdLockObjTable = null;
    private Object m_lockObject = new Object();
    private static final SessionXidLock SESSION_ID_LOCK_OBJ = new SessionXidLock();
    
    private SessionXidLock()
    {
        m_sessionIdLockObjTable = Collections.synchronizedMap(new HashMap());
    }
    
    public static SessionXidLock getInstance()
    {
        return SESSION_ID_LOCK_OBJ;
    }
    
    /**
     * asks the sessionId Collection for a sessionId / lockObject
     * if there isn't one the a new one is created and returned
     * otherwise the existing one is returned.
     * 
     * when the session is completed you are responsible for releasing
     * the lock on the sessionId.  it will then be cleared from the
     * sessionId collection. 
     */
    public Xid getSessionIdLockObject()
    {
        RequestStateManager.getInstance();
        SessionId sessionId = RequestStateManager.getUserSession().getSessionId();
        
        RequestStateManager.getInstance();
        String id = RequestStateManager.getRequestId();
        
        // The key is the session id length, a colon, then the two ids. For example, session "S1"
        // and request "42" give the key "2:S142".
        StringBuffer sb = new StringBuffer().append(sessionId.toString().length()).append(':')
            .append(sessionId.toString()).append(id);
        
        Xid lockObj = (Xid)m_sessionIdLockObjTable.get(sb.toString());
        if(lockObj == null)
        {
            synchronized (m_lockObject)
            {
                if(lockObj == null)
                    lockObj = new UtilXid(sb.toString());
            }
            
            m_sessionIdLockObjTable.put(sb.toString(), lockObj);
        }
        
        return lockObj;
    }
    
    /**
     * Removes the lock object of the current session and request.
     */
    public void releaseSessionLock()
    {
        // This is the only place entries are removed; an entry that is never released stays in the
        // table.
        RequestStateManager.getInstance();
        SessionId sessionId = RequestStateManager.getUserSession().getSessionId();
        
        RequestStateManager.getInstance();
        String id = RequestStateManager.getRequestId();
        
        StringBuffer sb = new StringBuffer().append(sessionId.toString().length()).append(':')
            .append(sessionId.toString()).append(id);
        m_sessionIdLockObjTable.remove(sb.toString());
    }
    
}
