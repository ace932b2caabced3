/*
 * Tracks one query run: its text, an optional request id, and start and end times in epoch
 * milliseconds. Calls must go start, then end. m_end stays zero until end runs, and isActive tests
 * exactly that.
 */
package com.drabenix.server.session;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSDateTime;

public class
QueryExecution
{
	public
	QueryExecution (CharArrayReference query, String requestId)
	{
		m_query = query;
		// A null id becomes the shared null reference, so getRequestId never returns null.
		m_requestId = requestId != null ? new CharString (requestId) : CharArrayReference.NULL_REFERENCE;
	}

	public final CharArrayReference
	getQuery ()
	{
		return m_query;
	}

	public final CharArrayReference
	getRequestId ()
	{
		return m_requestId;
	}

	public final void
	start ()
	{
		m_start = System.currentTimeMillis ();
	}

	public final void
	end ()
	{
		// Keeping end at least one millisecond after start makes m_end nonzero, so isActive turns
		// false even within one millisecond: start 1000, clock 1000 gives end 1001.
		m_end = Math.max (m_start + 1, System.currentTimeMillis ());
	}

	public final long
	getStart ()
	{
		return m_start;
	}

	public final long
	getEnd ()
	{
		return m_end;
	}

	public final boolean
	isActive ()
	{
		return m_end == 0;
	}

	public final void
	release ()
	{
		// Walks forward through m_next, clearing the query on this node and every later one.
		for (QueryExecution q = this; q != null; q = q.m_next)
		{
			q.m_query = null;
		}
	}

	public final synchronized XSDateTime
	getStartTime ()
	{
		if (m_startDateTime == null)
		{
			m_startDateTime = new XSDateTime ();
			m_startDateTime.attach (m_start, 0);
			m_startDateTime.canonicalize ();
		}

		return m_startDateTime;
	}

	public final synchronized XSDateTime
	getEndTime ()
	{
		if (m_endDateTime == null)
		{
			m_endDateTime = new XSDateTime ();
		}

		if (m_end > 0)
		{
			m_endDateTime.attach (m_end, 0);
			m_endDateTime.canonicalize ();
		}

		return m_endDateTime;
	}

	private CharArrayReference m_query;
	private CharArrayReference m_requestId;

	private long m_start;
	private long m_end;
	QueryExecution m_previous;
	QueryExecution m_next;

	private XSDateTime m_startDateTime;
	private XSDateTime m_endDateTime;
}
