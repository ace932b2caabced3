/*
 * Forwards all calls to a delegate output sequence. When marked complete, it also ends the given
 * TLSWriteable with the query runtime it was created with.
 */
package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.server.TLSWriteable;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class TLSWriteableCloseOutputSequence extends DelegatingOutputSequence
{
	private final QueryRuntime m_queryRuntime;
	private final TLSWriteable m_writeable;
	
	public TLSWriteableCloseOutputSequence(final QueryRuntime queryRuntime,
			                               final OutputSequence outputSequence,
			                               final TLSWriteable writeable)
	{
		super(outputSequence);
		
		m_queryRuntime = queryRuntime;
		m_writeable = writeable;
	}
	
	public void setComplete() throws TLException
	{
		// The finally block makes end run even when the delegate's setComplete throws. If end
		// throws as well, its exception replaces the delegate's.
		try
		{
			super.setComplete();
		}
		finally
		{
			// Also let the writeable know that we are complete
			//
		    m_writeable.end(m_queryRuntime);
		}
	}

}
