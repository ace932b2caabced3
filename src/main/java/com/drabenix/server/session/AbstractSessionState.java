/*
 * Holds the mode state that the concrete session states share: the associated user, a nested
 * system-mode flag and a replication flag. Both modes share one counter. enterSystemMode and
 * enterReplicationMode each add one to it, and returnToUserMode and exitReplicationMode each take
 * one away. The system flag is cleared only when the counter falls back to zero.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.UserException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.user.User;

public abstract class AbstractSessionState implements SessionState {
	protected boolean m_isInSystemMode;
	protected int m_systemModeCounter;
	protected User m_associatedUser; // may be null

	private static final int SYSTEM_MODE_COUNTER_BASELINE = 0;
    protected boolean m_isInReplicationMode;
	
	protected AbstractSessionState() {
		m_associatedUser = null;
		m_isInSystemMode = false;
		m_systemModeCounter = SYSTEM_MODE_COUNTER_BASELINE;
	}
	
	protected AbstractSessionState(User user) {
		m_associatedUser = user;
		m_isInSystemMode = false;
		m_systemModeCounter = SYSTEM_MODE_COUNTER_BASELINE;
	}
	
	public User getUser() {
		return m_associatedUser;
	}
	
	public boolean hasDefaultDatabase() {
		return (m_associatedUser != null) && m_associatedUser.hasDefaultDatabase();
	}
	
	public InternalEntryId getDefaultDatabase() throws UserException {
		// Returns null rather than throwing when no user is associated.
		return (m_associatedUser != null) ? m_associatedUser.getDefaultDatabase() : null;
	}
	
	public boolean isInSystemMode() {
		return m_isInSystemMode;
	}
	
	public boolean isAdmin() {
		return false;
	}
	public void enterSystemMode() {
	    synchronized (this) {
        	m_isInSystemMode = true;
        	m_systemModeCounter++;
    	}
	}
	public int getModeCounter() {
	    return m_systemModeCounter;
	}

	public void returnToUserMode() {
	    synchronized (this) {
        	// Example: two enterSystemMode calls raise the counter to 2. The first return leaves 1
        	// with system mode still on, and the second reaches 0 and turns it off.
        	if (--m_systemModeCounter == SYSTEM_MODE_COUNTER_BASELINE) {
        		m_isInSystemMode = false;
        	}
    	}
	}
    
    public boolean isInReplicationMode() {
        return m_isInReplicationMode;
    }
    
    public void enterReplicationMode() {
        synchronized (this) {
            m_isInReplicationMode = true;
            m_systemModeCounter++;
        }
    }
    
    public void exitReplicationMode() {
        synchronized (this) {
            m_isInReplicationMode = false;
            // Runs inside the lock this method already holds; Java monitors are reentrant, so
            // returnToUserMode can take the same lock again.
            returnToUserMode();
        }
    }
    
	protected void setAssociatedUser(User associatedUser) {
		m_associatedUser = associatedUser;
	}
}
