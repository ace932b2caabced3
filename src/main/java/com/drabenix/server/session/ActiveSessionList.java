/*
 * Tracks active sessions in a map keyed by each session's internal id. Every list instance is also
 * registered in a static registry, so sessions can be found across all lists. add refuses sessions
 * while the list is closed or at its maximum, and iteration, bulk termination and the static
 * lookups work on snapshots. The static acquireSession and getAllActiveSessions take the class
 * lock first and then each list's lock.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.NoSuchSessionException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.SessionId;
import com.drabenix.util.LongObjectMap;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ActiveSessionList {
	public static final int UNLIMITED_SESSIONS = -1;
	
	private final LongObjectMap<Session> m_activeSessions;
	
	private boolean m_isAcceptingNewSessions;

	/**
	 * UNLIMITED_SESSIONS (-1) turns the size check off; any other value is compared with the
	 * current size.
	 */
	private int m_maximumNumberOfSessions = UNLIMITED_SESSIONS;
	
	/**
	 * Filled by the constructor, so every instance of every subclass takes part in acquireSession
	 * and getAllActiveSessions, in creation order.
	 */
	private static final List<ActiveSessionList> ACTIVE_SESSION_LISTS = new ArrayList<ActiveSessionList>();

	protected ActiveSessionList() {
		m_activeSessions = new LongObjectMap<Session>();
		m_isAcceptingNewSessions = true;
		synchronized (ActiveSessionList.class) {
			ACTIVE_SESSION_LISTS.add(this);
		}
	}
	
	public synchronized void add(Session session)
	throws ActiveSessionListFullException, ActiveSessionListClosedException {
		// The open check runs before the capacity check, so a list that is both closed and full
		// reports ActiveSessionListClosedException.
		verifyAcceptingNewSessions();
		verifyMaximumSessionsNotExceeded();
		m_activeSessions.put(session.getSessionId().getInternalId(), session);
	}
	
	public synchronized void remove(Session session) {
		m_activeSessions.remove(session.getSessionId().getInternalId());
	}
	
	public synchronized Session get(SessionId sessionID) {
		return m_activeSessions.get(sessionID.getInternalId());
	}
	
	public boolean contains(SessionId sessionID) {
		return get(sessionID) != null;
	}
	
	/**
	 * Iterates over a copy, so sessions added or removed meanwhile do not break the iteration.
	 */
	public synchronized Iterator<Session> iterator() {
		List<Session> sessions = new ArrayList<Session>(m_activeSessions.size());
		for (Iterator<Session> iter = m_activeSessions.iterator(); iter.hasNext(); ) {
			sessions.add(iter.next());
		}
		return sessions.iterator();
	}

	public boolean isEmpty() {
		return m_activeSessions.size() == 0;
	}
	
	public void stopAcceptingNewSessions() {
		m_isAcceptingNewSessions = false;
	}
	
	public void startAcceptingNewSessions() {
		m_isAcceptingNewSessions = true;
	}
	
	public boolean isAcceptingNewSessions() {
		return m_isAcceptingNewSessions;
	}

	public void setMaximumNumberOfSessions(int maximum) {
		m_maximumNumberOfSessions = maximum;
	}
	
	public int getMaximumNumberOfSessions() {
		return m_maximumNumberOfSessions;
	}
	
	public synchronized void flagAllContainedSessionsForTermination()
	throws SessionException {
		int size = m_activeSessions.size();
		
		// The array is a snapshot, so changes to the map while sessions are flagged or released do
		// not disturb the loop. An exception from flagForTermination stops the loop: earlier
		// sessions stay flagged and released, and the rest are untouched.
		Object[] sessionArray = m_activeSessions.toArray();

		Session session;
		// traverse a snapshot of the sessions backwards
		for (int i = size - 1; i >= 0; i--) {
			session = (Session) sessionArray[i];
			session.flagForTermination();
			session.release();
		}
	}
	
	public boolean containsMaximumNumberOfSessions() {
		// Example: with a maximum of 2, a list holding 2 sessions counts as full and the next add
		// throws; a maximum of 0 rejects every add.
		return (m_maximumNumberOfSessions != UNLIMITED_SESSIONS) &&
					 (m_activeSessions.size() >= m_maximumNumberOfSessions);
	}
	
	public int size() {
		return m_activeSessions.size();
	}
	
    public static Session acquireSession( SessionId sid )
    throws NoSuchSessionException, SessionException {
    	Session theSession = null;

    	// Search all registered session lists for the session.
        synchronized (ActiveSessionList.class) {
        	Iterator iter = ACTIVE_SESSION_LISTS.iterator();
        	// Lists are searched in registration order, and the first list holding the id wins.
        	while (iter.hasNext() && (theSession == null)) {
        		ActiveSessionList localList = (ActiveSessionList) iter.next();
        		theSession = localList.get(sid);
        	}
        }
        
        if (theSession == null) {
            throw new NoSuchSessionException(sid.toString());
        }
        
        // Called after the class lock is released, so that lock is not held while acquire runs.
        theSession.acquire();
        return theSession;
	}

    /*
     * Returns null instead of throwing a SessionException when throwException is false.
     */
	public static Session acquireSession(SessionId sid, boolean throwException)
	throws NoSuchSessionException, SessionException {
        Session theSession = null;
        
        try {
            theSession = acquireSession(sid);
        } catch (SessionException e) {
            if (throwException) {
                throw e;
            }
        }
        
        return theSession;
	}
	
	public static List<Session> getAllActiveSessions() {
		List<Session> list = new ArrayList<Session>();
		
		synchronized (ActiveSessionList.class) {
			Iterator iter = ACTIVE_SESSION_LISTS.iterator();
			while (iter.hasNext()) {
				ActiveSessionList localList = (ActiveSessionList) iter.next();
				// Each list's iterator is already a copy, so the result is a point-in-time list of
				// sessions from every registered list.
				Iterator sessionIterator = localList.iterator();
				while (sessionIterator.hasNext()) {
					Object obj = sessionIterator.next();
					list.add((Session) obj);
				}

			}
		}
		
		return list;
	}
	
	protected void verifyMaximumSessionsNotExceeded()
	throws ActiveSessionListFullException {
		if (containsMaximumNumberOfSessions()) {
			throw new ActiveSessionListFullException();
		}
	}
	
	protected void verifyAcceptingNewSessions()
	throws ActiveSessionListClosedException {
		if (!m_isAcceptingNewSessions) {
			throw new ActiveSessionListClosedException();
		}
	}
  
	/**
	 * Joins the sessions' strings with a comma and a space; an empty list gives an empty string.
	 */
	public String toString() {
		UnsyncStringBuffer buf = new UnsyncStringBuffer();
		Iterator<Session> iterator = m_activeSessions.iterator();
		while (iterator.hasNext()) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append((iterator.next()).toString());
		}
		return buf.toString();
	}
}
