/*
 * Keeps per-request context for the current thread: work unit, session, log, security groups, XA
 * transaction branch and a logging flag, all held in one RequestState per thread. A request starts
 * with one of the beginWork overloads, which wipe the thread's state and install the new context,
 * and ends with clearRequestState. A process-wide map from request id to work unit lets other
 * threads look up running requests. The static accessors read and write the calling thread's
 * state, so they only see values set earlier on the same thread or inherited from the thread that
 * created it.
 */
package com.drabenix.server.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLWarning;
import com.drabenix.error.server.UserException;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.user.User;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.nlog.LogListenerToLogAdapter;
import com.drabenix.util.nlog.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class RequestStateManager
{
	private static final RequestStateManager INSTANCE = new RequestStateManager();

	/**
	 * Child threads inherit the parent's RequestState object itself, so a thread spawned during a
	 * request shares and can mutate the same state; a thread with no state gets a fresh one from
	 * initialValue.
	 */
	private static InheritableThreadLocal<RequestState> threadLocal = new InheritableThreadLocal<RequestState>() {

		protected RequestState initialValue() {
			return new RequestState();
		}
	};

	/**
	 * Registry of running requests keyed by request id, shared by all threads; entries are added
	 * in beginWork(WorkUnit) and removed in clearRequestState.
	 */
	private static Map<String, WorkUnit> activeRequests = Collections.synchronizedMap(new HashMap<>());

	private RequestStateManager()
	{}

	public static RequestStateManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Replaces the thread-local holder, so every thread's next lookup gets a new empty
	 * RequestState, and empties the request registry.
	 */
	public static void clearRequestStateManager()
	{
		threadLocal = new InheritableThreadLocal<RequestState>() {

			protected RequestState initialValue() {
				return new RequestState();
			}
		};
		activeRequests.clear();
	}

	/**
	 * Resets the thread's state, resolves the session from the work unit's parameters and
	 * registers the work unit under its request id; a second work unit with the same id replaces
	 * the first in the registry.
	 */
	public static Session beginWork(WorkUnit workUnit)
		throws TLException
	{
		RequestState requestState = getRequestState();
		requestState.clear();
		requestState.m_workUnit = workUnit;
		requestState.m_session = getSession(workUnit);
		activeRequests.put(requestState.m_workUnit.getRequestId(),
				requestState.m_workUnit);
		return requestState.m_session;
	}

	/**
	 * Used for work without a work unit: nothing is registered, and the log is set to the TraceLog
	 * adapter instead of the one clear installs.
	 */
	public static void beginWork(Session session)
	{
		RequestState requestState = getRequestState();
		requestState.clear();
		requestState.m_workUnit = null;
		requestState.m_log = new LogListenerToLogAdapter(
				LogManager.getInstance().getLog("TraceLog"));
		requestState.m_session = session;
	}

	public static void setSession(Session session)
	{
		RequestState requestState = getRequestState();
		requestState.m_session = session;
	}

	/**
	 * Silently ignored when the thread has no work unit; otherwise the warning is recorded on it
	 * with status code 4.
	 */
	public static void addWarningStatus(TLWarning exc)
	{
		if (getRequestState().m_workUnit != null)
		{
			getRequestState().m_workUnit.addStatus(4, exc);
		}
	}

	/**
	 * Falls back to a new TraceLog adapter only while m_log is null, which holds for a state that
	 * clear has never run on; after clear, the log clear installed is returned.
	 */
	public static Log getLog()
	{
		RequestState requestState = getRequestState();
		Log result = requestState.m_log;
		if (result == null)
		{
			if (requestState.m_workUnit != null) {
				result = requestState.m_log;
			}
			if (result == null) {
				result = new LogListenerToLogAdapter(LogManager.getInstance()
						.getLog("TraceLog"));
			}
		}
		return result;
	}

	public static Session getUserSession()
	{
		return getRequestState().m_session;
	}

	public static void setActiveXid(Xid activeXid)
	{
		getRequestState().m_activeXid = activeXid;
	}

	public static Xid getActiveXid()
	{
		return getRequestState().m_activeXid;
	}

	public static void setParticipatingXAResource(XAResource xaResource)
	{
		getRequestState().m_xaResoure = xaResource;
	}

	public static XAResource getParticipatingXAResource()
	{
		return getRequestState().m_xaResoure;
	}

	public static boolean isInTransaction()
	{
		return getRequestState().m_activeXid != null;
	}

	public static String getRequestId()
	{
		String result = null;
		WorkUnit workUnit = getRequestState().m_workUnit;
		if (workUnit != null) {
			result = workUnit.getRequestId();
		}
		return result;
	}

	/**
	 * The registry entry is removed before clear because clear nulls the work unit and with it the
	 * request id needed as the key.
	 */
	public static void clearRequestState()
	{
		RequestState requestState = getRequestState();
		if ((requestState != null) && (requestState.m_workUnit != null)) {
			activeRequests.remove(requestState.m_workUnit.getRequestId());
		}
		getRequestState().clear();
	}

	/**
	 * Saves the current group set, possibly null, on a per-thread stack and replaces it; each call
	 * must be matched by endPrivilegedAction to restore the earlier set.
	 */
	public static void beginPrivilegedAction(Set<String> groups)
	{
		RequestState requestState = getRequestState();
		if (requestState.m_groupsStack == null){
			requestState.m_groupsStack = new Stack<>();
		}
		requestState.m_groupsStack.push(requestState.m_groups);
		requestState.m_groups = groups;
	}

	/**
	 * The assert only runs with assertions enabled; pop restores the set that the matching
	 * beginPrivilegedAction saved.
	 */
	public static void endPrivilegedAction()
	{
		RequestState requestState = getRequestState();
		assert ((requestState.m_groups != null) && 
				(requestState.m_groupsStack != null) && 
				(!requestState.m_groupsStack.isEmpty()));
		requestState.m_groups = requestState.m_groupsStack.pop();
	}

	/**
	 * Returns false whenever the thread has no session; otherwise the group set is filled on first
	 * use and reused until it is cleared.
	 */
	public static boolean includes(String groupName)
	{
		boolean result = false;
		RequestState requestState = getRequestState();
		Session session = requestState.m_session;
		if (session != null)
		{
			synchronized (requestState)
			{
				// A null or empty set is treated as not yet loaded, so an empty result from a
				// failed load is retried on the next call.
				if ((requestState.m_groups == null) || (requestState.m_groups.isEmpty()))
				{
					if (requestState.m_groups == null) {
						requestState.m_groups = new HashSet<String>();
					}
					try
					{
						User user = session.getUser();
						if (user != null)
						{
							String[] groupArray = user.getSecurityGroups().getGroup();

							for (String group : groupArray)
							{
								requestState.m_groups.add(group);
							}
						}
						else
						{
							// A session without a user is given only the "default" group.
							requestState.m_groups.add("default");
						}
					}
					catch (UserException e)
					{
						// The failure is logged and the set is left as filled so far, so the check
						// below may return false.
						getLog().error("Failed to populate group list.", e);
					}
				}
			}
			result = requestState.m_groups.contains(groupName);
		}
		return result;
	}

	public static boolean isSystemOrAdminUser()
	{
		Session session = getRequestState().m_session;
		return (session != null) && ((session.isInSystemMode()) || (session.isAdminUser()));
	}

	public static WorkUnit getRequest(final String requestId)
	{
		return activeRequests.get(requestId);
	}

	public static Iterator<String> getRequestIds()
	{
		// Iterating a synchronized map's key set needs the map's lock; copying under it gives the
		// caller a snapshot that later puts and removes do not change.
		synchronized (activeRequests)
		{
			return new ArrayList<String>(activeRequests.keySet()).iterator();
		}
	}

	public static WorkUnit getCurrentWorkUnit()
	{
		return getRequestState().m_workUnit;
	}

	private static RequestState getRequestState()
	{
		return threadLocal.get();
	}

	/**
	 * A null session id or the empty id 0 yields a new anonymous session, as does an id for which
	 * no active session is acquired.
	 */
	public static Session getSession(WorkUnit wu)
		throws TLException
	{
		Session workUnitSession = null;
		SessionId sessionId = wu.getFunctionParameters().getSessionId();
		if ((sessionId != null) && (!sessionId.isEmptySessionId())) {
			workUnitSession = ActiveSessionList.acquireSession(sessionId);
		}
		if (workUnitSession == null) {
			workUnitSession = SessionFactory.createAnonymousSession();
		}
		return workUnitSession;
	}

	public static boolean isLoggingEnabled()
	{
		return (getRequestState() != null) && (getRequestState().isLoggingEnabled());
	}

	public static void enableLogging(boolean enable)
	{
		if (getRequestState() != null) {
			getRequestState().enableLogging(enable);
		}
	}

	/**
	 * Mutable per-thread holder; a fresh instance starts with null fields and logging disabled
	 * until clear runs.
	 */
	private static class RequestState
	{
		private WorkUnit m_workUnit;
		private Session m_session;
		private Log m_log;
		private Set<String> m_groups;
		private Stack<Set<String>> m_groupsStack;
		private Xid m_activeXid;
		private XAResource m_xaResoure;
		private boolean m_isLoggingEnabled;

		public boolean isLoggingEnabled()
		{
			return m_isLoggingEnabled;
		}

		public void enableLogging(boolean enable)
		{
			m_isLoggingEnabled = enable;
		}

		/**
		 * Empties the group set and stack in place rather than dropping them, and switches logging
		 * back on.
		 */
		public final void clear()
		{
			m_workUnit = null;
			m_session = null;
			m_log = NullLog.getInstance();
			if (m_groups != null) {
				m_groups.clear();
			}
			if (m_groupsStack != null) {
				m_groupsStack.clear();
			}
			m_activeXid = null;
			m_xaResoure = null;
			m_isLoggingEnabled = true;
		}
	}
}
