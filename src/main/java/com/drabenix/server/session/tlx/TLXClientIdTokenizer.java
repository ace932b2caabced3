package com.drabenix.server.session.tlx;

import com.drabenix.server.common.RequestStateManager;

/**
 * This is a singleton class (must use getInstance) and is used to tokenize client ids by attaching unique request ids and user ids to the client ids
 */
public class TLXClientIdTokenizer
{
	//
	//Constants
	//
	//Request ids roll over at a fixed number and start again after NO_REQUEST_ID.
	private final static long ROLL_OVER = Long.MAX_VALUE - 1;
	/**
	 * Ids are pre-incremented from this value, so 0 is never handed out; the first id is 1.
	 */
	private final static long NO_REQUEST_ID = 0L;

	//
	//Member Data
	//
	private final static TLXClientIdTokenizer m_thisInstance = new TLXClientIdTokenizer();
	/**
	 * Static, but only read or written inside the synchronized getNextTokenForRequestId on the
	 * single instance, so that lock guards it.
	 */
	private static long m_nextTokenRequestId = NO_REQUEST_ID;
	
	//
	//Construction
	//
	
	/**
	 * Return an instance of the TLXClientIdTokenizer
	 * 
	 * @return {@link TLXClientIdTokenizer}
	 */
	public final static TLXClientIdTokenizer getInstance()
	{
		return m_thisInstance;
	}
	
	//
	//Accessors for uniqueids
	//
	/**
	 * Return the internal id of the user of the current session
	 * 
	 * @return userId
	 */
	public int getUserId()
	{				
		return RequestStateManager.getInstance().getUserSession().getUser().getInternalId();
	}
	
	/**
	 * Return an new requestId for use by the client code
	 * 
	 * @return requestId
	 */
	public long getRequestId()
	{
		// Goes through the synchronized method so concurrent callers never receive the same id
		// before a rollover.
		return getNextTokenForRequestId();
	}
	
	/**
	 * Return an new requestId for use by the client code
	 * 
	 * @return requestId
	 */
	private synchronized long getNextTokenForRequestId()
	{
		//if at max, then reset and start again.
		if (m_nextTokenRequestId == ROLL_OVER)
		{
			m_nextTokenRequestId = NO_REQUEST_ID;
		}
		
		// Returned ids run 1..ROLL_OVER. At ROLL_OVER the counter resets and the next id is 1
		// again, so the long never overflows.
		return ++m_nextTokenRequestId;
	}
}
