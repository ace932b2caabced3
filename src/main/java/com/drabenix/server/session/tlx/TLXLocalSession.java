package com.drabenix.server.session.tlx;

import com.drabenix.error.server.LocalSessionException;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.session.LocalSession;
import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.tlx.TLXXAResource;
import com.drabenix.util.UnsyncStringBuffer;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

/***
 * Implements the {@link com.drabenix.server.session.LocalSession}
 * interface. Defined to model settings/state per request rather than per
 * session as is the case for remote Session objects (see {@link com.drabenix.server.session.Session} for additional details).
 */
public class TLXLocalSession implements LocalSession, Synchronization
{
	//
	//Member Data
	//
	
	//Ids
	protected Object m_id;		//identifier of this local session
	protected int m_userId;		//the user id for this session
	protected long m_clientId;	//clientId for TLXServer to identify us
	
	//Bind to current Transaction
	private XAResource m_currentXAResource;
	
	//
	//Construction
	//
	
	/**
	 * Used for constructing the session for cloning only
	 */
	protected TLXLocalSession()
	{
		//empty
	}
	
	/**
	 * Construct an TLXLocalSession with an identifier.
	 * 
	 */
	public TLXLocalSession(Object oSessionId)
	{
		m_id = oSessionId;
		// Read from the current request's user session, so this constructor needs a thread with a
		// user session set.
		m_userId = TLXClientIdTokenizer.getInstance().getUserId();
		// A fresh request id is drawn for every session, so no two sessions built here share a
		// client id. The last argument is true only when the user id is 0.
		m_clientId = TLXServer.constructClientId(m_userId,
										TLXClientIdTokenizer.getInstance().getRequestId(),
										(0 == m_userId));	
	}
	
	/**
	 * Construct an TLXLocalSession using an existing one for settings.
	 * 
	 */
	public TLXLocalSession(TLXLocalSession sourceSession)
	{
		m_id = sourceSession.m_id;
		m_userId = sourceSession.m_userId;
		// The copy keeps the source's identifier and user but draws a new request id, so it gets
		// its own client id. The bound XA resource is not copied, so the copy starts with none.
		m_clientId = TLXServer.constructClientId(m_userId,
												TLXClientIdTokenizer.getInstance().getRequestId(),
												(0 == m_userId));
	}
	
	//
	//LocalSession implementation
	//
	
	/**
	 * Acquire this session, such that the timers restart and other methods can be invoked.
	 */
	public void acquire() throws LocalSessionException
	{
		//empty method
	}
	
	/**
	 * Return the clientId for this local session.
	 * 	 
	 * @return clientId
	 */
	public long getClientId()
	{
		return m_clientId;
	}
	
	/**
	 * Get the identifier for this session.
	 * 
	 * @return the identifier for this session
	 */
	public Object getIdentifier()
	{
		return m_id;
	}
	
	/**
	 * Release this session, invoked prior to returning it to the pool (at the end of a request).
	 */
	public void release() throws LocalSessionException
	{
		//empty method
	}
	
	/**
	 * Terminate this session such that it can not be re-used (like a traditional Session).
	 */
	public void terminate() throws LocalSessionException 
	{
		// The client id is destroyed only here; release() leaves it in place, so a released
		// session keeps its id until it is terminated.
		TLXServer.destroyClientId(m_clientId);
	}
	
	/**
	 * Unbind the current XAResource once the transaction is complete.
	 */
	public void notifyTransactionComplete() throws LocalSessionException
	{
	    // Clears the binding so the next getResource builds a new resource for the next
	    // transaction.
	    if(m_currentXAResource != null)
		    m_currentXAResource = null;
	}
	
	//
	//Miscellaneous API
	//
	
	/**
	 * Construct and return a copy of this object.
	 * 
	 * @return {@link TLXLocalSession} object copy
	 */
	public LocalSession copy()
	{
		// Goes through the copy constructor, so the copy has a new client id and no bound
		// resource.
		return new TLXLocalSession(this);
	}
	
	////Bind to current Transaction
	/**
	 * Allow for overriding by subclasses.
	 * 
	 * Used to access current transaction state.
	 * 
	 * @return Resource
	 */
	public XAResource getResource(boolean bCommitXactAfterEachInstruction)
	{
		// The resource name is "TL_100_" followed by the server name. Once built, the same
		// resource is returned until afterCompletion or notifyTransactionComplete clears it, or
		// setXAResource replaces it.
		if(m_currentXAResource == null)
		{
		    //create the resource once and reuse it until the transaction completes
		    m_currentXAResource = new Resource(new TLXXAResource(), 
		    		   					      (new UnsyncStringBuffer("TL_100_")
		    		   					      							.append(TLXServer.getInstance().getTLXServerName())
		    		   					      	).toString());
		} 
				
		return m_currentXAResource;
	}
	
	/**
	 * Returns the current binding without creating one, so the result is null when no transaction
	 * has used this session.
	 */
	public XAResource getXAResource()
	{
	    return m_currentXAResource;
	}
	
	/**
	 * Set the XAResource bound to this session.
	 */
    public void setXAResource(XAResource xaResource)
    {
        m_currentXAResource = xaResource;
    }
	
	/**
	 * Called by Transaction after commit/rollback is complete, set to null until we do another Transaction
	 * 
	 * @param status
	 */
	public void afterCompletion(int status)
	{
		// The status is ignored, so commit and rollback both unbind the resource.
		if (m_currentXAResource != null)
			m_currentXAResource = null;
	}

	/**
	 * Called by Transaction
	 */
	public void beforeCompletion()
	{
		//Empty for now
	}
}
