/*
 * Wraps a numeric session id, parsed from text or given as a long, where 0 marks no session; the
 * decimal text form is cached on the first toString call.
 */
package com.drabenix.server.common;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidSessionIdFormatException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.Serializable;

public class SessionId
	implements Serializable
{
	private final long m_internalId;
	private String m_stringRepresentation;
	public static final int NO_SESSION = 0;

	/**
	 * Non-numeric, empty or null text, such as "abc", is rethrown as
	 * InvalidSessionIdFormatException.
	 */
	public SessionId(String sessionId)
		throws TLException
	{
		try
		{
			m_internalId = Long.parseLong(sessionId);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidSessionIdFormatException(e);
		}
	}

	public SessionId(long sessionId)
	{
		m_internalId = sessionId;
	}

	public String toString()
	{
		if (m_stringRepresentation == null) {
			m_stringRepresentation = Long.toString(m_internalId);
		}
		return m_stringRepresentation;
	}

	public long getInternalId()
	{
		return m_internalId;
	}

	public boolean isEmptySessionId()
	{
		return m_internalId == 0L;
	}

	/**
	 * Appends the number directly when no text form has been cached yet; a null buffer is replaced
	 * by a new one.
	 */
	public UnsyncStringBuffer toString(UnsyncStringBuffer buf)
	{
		if (buf == null) {
			buf = new UnsyncStringBuffer();
		}
		if (m_stringRepresentation == null) {
			buf.append(m_internalId);
		} else {
			buf.append(m_stringRepresentation);
		}
		return buf;
	}

	/**
	 * A non-SessionId argument causes a ClassCastException, which is swallowed so the result is
	 * false.
	 */
	public boolean equals(Object other)
	{
		try {
			return other != null && m_internalId == ((SessionId)other).m_internalId;
		} catch (ClassCastException ex) {}
		return false;
	}

	/**
	 * Keeps the low 32 bits, so ids 1 and 4294967297 both hash to 1 while equals still tells them
	 * apart.
	 */
	public int hashCode()
	{
		return (int)m_internalId;
	}
}
