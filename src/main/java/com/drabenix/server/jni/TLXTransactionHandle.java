/*
 * Singleton TLXHandle exposing the handle of the current TLXResourceManager transaction, which is
 * 0 when no transaction exists.
 */
package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.tlx.TLXResourceManager;

public final class TLXTransactionHandle
	implements TLXHandle
{
	private static final TLXHandle m_thisInstance = new TLXTransactionHandle();
	
	public static TLXHandle getInstance()
	{
		return m_thisInstance;
	}
	
	public long getHandle() throws TLException
	{
		long handle = 0;
		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			try
			{
				handle = TLXResourceManager.getInstance().getTLXTransaction().getHandle();
			}
			catch ( TLXAException txe )
			{
				// TLXAException is rewrapped as TLException to match the TLXHandle signature.
				throw new TLException( txe );
			}
		}
		return handle;
	}

	public boolean hasHandle() throws TLException
	{
		// A transaction whose handle is 0 counts as having no handle.
		return ( 0 != getHandle() );
	}
}
