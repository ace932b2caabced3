package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.session.LocalSession;
import com.drabenix.server.session.tlx.TLXLocalSession;

public final class TLXClientIdHandle
	implements TLXHandle
{
	private static final TLXHandle m_thisInstance = new TLXClientIdHandle();
	
	public static TLXHandle getInstance()
	{
		return m_thisInstance;
	}
	
	/**
	 * Returns the client id of the current TLX local session. If there is no local session, or it
	 * is of another kind, a local session on the root data source is created first.
	 */
	public long getHandle() throws TLException
	{
		long handle = 0;
		LocalSession localSession = null;
		if ( RequestStateManager.getInstance().getUserSession() != null )
			localSession = RequestStateManager.getInstance().getUserSession().getCurrentLocalSession();

		if ( (localSession == null) || (localSession instanceof TLXLocalSession == false ) )
		{
			System.out.println("Warning: NO TLXClientId - using default one");
			// We have to initialize a local session and place it on the user session if there
			// is not one there already.
			RulesDataSource.initializeLocalSession( DataSourceNameInstanceFactory.getInstance().getName( "root" ) );
			// This is read again after initialization. On the file-system engine it is not a
			// TLXLocalSession, and there is no client id (0).
			localSession = RequestStateManager.getInstance().getUserSession().getCurrentLocalSession();		
		}
		
		if ( localSession instanceof TLXLocalSession )
			handle = ((TLXLocalSession)(localSession)).getClientId();
		
		return handle;
	}

	public boolean hasHandle() throws TLException
	{
		boolean hasLocalSession = false;
		
		// Unlike getHandle, this never creates a local session.
		LocalSession localSession = null;
		if ( RequestStateManager.getInstance().getUserSession() != null )
			localSession = RequestStateManager.getInstance().getUserSession().getCurrentLocalSession();
		if ( (localSession != null) && (localSession instanceof TLXLocalSession == true ) )
			hasLocalSession = true;
		
		return hasLocalSession;
	}
}
